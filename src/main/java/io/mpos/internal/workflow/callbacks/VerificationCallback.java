/*
 * Callback a step calls with whether a verification, such as a signature, passed.
 */
package io.mpos.internal.workflow.callbacks;

/**
 * Step callback.
 */
public interface VerificationCallback {
    void onVerified(boolean verified);
}
