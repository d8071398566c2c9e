package io.mpos.shared.accessories.modules.listener;

import io.mpos.errors.MposError;

/**
 * Result of an operation on a source.
 */
public interface GenericOperationSuccessFailureListener<S, T> {
    void onOperationSuccess(S source, T result);

    /**
     * Only success carries a result; failure gives an MposError instead.
     */
    void onOperationFailure(S source, MposError error);
}
