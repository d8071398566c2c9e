package io.mpos.shared.workflows;

import io.mpos.payment.workflow.support.AccessoryProcessor;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * Passes the merchant's answer to a transaction action into the running workflow; the workflow
 * asks for an action through requestAction.
 */
public interface WorkflowInteraction extends AccessoryProcessor {
    /**
     * action names the request that response answers; the workflow continues from where it asked
     * for that action.
     */
    void continueWithAction(TransactionAction action, TransactionActionResponse response);
}
