package io.mpos.payment.workflow;

/**
 * Represents whether the workflow continues or is aborted
 */
public enum ContinuationMode {

    /**
     * The workflow should continue with the current flow sequence
     */
    CONTINUE,
    /**
     * The workflow execution should be aborted.
     */
    ABORT
}
