package io.mpos.shared.communicationmodules;

import io.mpos.errors.MposError;

/**
 * Result of a communication module operation.
 */
public interface SuccessFailureListener<T> {
    void onSuccess(T result);

    /**
     * A failure carries an MposError and no result.
     */
    void onFailure(MposError error);
}
