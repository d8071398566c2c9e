/*
 * Workflow states; registration, accessory interaction and execution each pair with a failure
 * value.
 */
package io.mpos.refund.emv;

public enum WorkflowState {
    UNKNOWN,
    INVALIDATED,
    PAYMENT_PARAMS_REQUIRED,
    INITIALIZED,
    REGISTERED,
    REGISTRATION_FAILED,
    ACCESSORY_INTERACTION,
    ACCESSORY_INTERACTION_FAILED,
    EXECUTED,
    EXECUTION_FAILED
}
