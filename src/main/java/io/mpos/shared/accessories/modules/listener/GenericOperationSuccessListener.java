package io.mpos.shared.accessories.modules.listener;

/**
 * Success of an operation that cannot fail.
 */
public interface GenericOperationSuccessListener<S, T> {
    /**
     * There is no failure callback, so implementers see only successes.
     */
    void onOperationSuccess(S source, T result);
}
