/*
 * Single-method callback a step calls so the workflow moves on.
 */
package io.mpos.internal.workflow.callbacks;

/**
 * Step callback.
 */
public interface ContinueCallback {
    void onContinue();
}
