package io.mpos.core.workflows;

import io.mpos.internal.workflow.callbacks.WorkflowCallback;

/**
 * Abort control of a running transaction workflow.
 */
public interface AccessoryFlowControl {

    /**
     * True while the workflow can still be aborted.
     */
    boolean isAvailable();

    /**
     * Ends the workflow because the accessory is gone.
     */
    void reset();

    /**
     * Starts the merchant abort; the callback gets its result.
     */
    void setListener(WorkflowCallback callback);

    /**
     * Aborting through this name starts the same merchant abort as setListener, and the result
     * reaches the same callback.
     */
    default void notifyAccessory(WorkflowCallback callback) {
        setListener(callback);
    }
}
