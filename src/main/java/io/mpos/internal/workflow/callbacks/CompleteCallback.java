/*
 * Single-method callback a step calls once it has completed.
 */
package io.mpos.internal.workflow.callbacks;

/**
 * Step callback.
 */
public interface CompleteCallback {
    void onComplete();
}
