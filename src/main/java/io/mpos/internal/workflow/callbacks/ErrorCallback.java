/*
 * Single-method callback a step calls with the error that stopped it.
 */
package io.mpos.internal.workflow.callbacks;

import io.mpos.errors.MposError;

/**
 * Step callback.
 */
public interface ErrorCallback {
    void onError(MposError error);
}
