/*
 * Single-method callback a step calls with an error describing a failure.
 */
package io.mpos.internal.workflow.callbacks;

import io.mpos.errors.MposError;

/**
 * Step callback.
 */
public interface FailureCallback {
    void onFailure(MposError error);
}
