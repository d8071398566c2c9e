/*
 * Success-or-failure callback; PaymentWorkflow uses it to report a merchant abort's result.
 */
package io.mpos.internal.workflow.callbacks;

import io.mpos.errors.MposError;

/**
 * Workflow callback.
 */
public interface WorkflowCallback {
    void success();

    void failure(MposError error);
}
