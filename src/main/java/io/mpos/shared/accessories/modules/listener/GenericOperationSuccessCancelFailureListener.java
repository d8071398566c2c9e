package io.mpos.shared.accessories.modules.listener;

import io.mpos.errors.MposError;

/**
 * Result of an operation that can also be cancelled.
 */
public interface GenericOperationSuccessCancelFailureListener<S, T> {
    /**
     * S is the object the operation ran on, T the type of its result.
     */
    void onOperationSuccess(S source, T result);

    void onOperationCancel(S source);

    void onOperationFailure(S source, MposError error);
}
