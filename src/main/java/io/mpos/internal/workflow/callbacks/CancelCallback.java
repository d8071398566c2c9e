/*
 * Single-method callback a step calls to report a cancel.
 */
package io.mpos.internal.workflow.callbacks;

/**
 * Step callback.
 */
public interface CancelCallback {
    void onCancel();
}
