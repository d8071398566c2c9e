package io.mpos.resolvecard;

/**
 * Represents the mode of a workflow
 */
public enum WorkflowAbortState {
    /**
     * Only NORMAL counts as available.
     */
    NORMAL,
    ABORT,
}
