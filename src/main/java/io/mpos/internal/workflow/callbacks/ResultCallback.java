/*
 * Single-method callback a step calls with a boolean result.
 */
package io.mpos.internal.workflow.callbacks;

/**
 * Step callback.
 */
public interface ResultCallback {
    void onResult(boolean result);
}
