/*
 * Argument-less callback that abort and error steps call when they end.
 */
package io.mpos.internal.workflow.callbacks;

/**
 * Step callback.
 */
public interface SkipCallback {
    void onSkip();
}
