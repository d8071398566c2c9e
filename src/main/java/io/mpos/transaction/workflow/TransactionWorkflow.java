package io.mpos.transaction.workflow;

import io.mpos.core.workflows.AccessoryFlowControl;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;

/**
 * Runs the card part of a transaction on its accessory and reports the outcome; it is also the
 * transaction's interaction and abort control.
 */
public interface TransactionWorkflow extends WorkflowInteraction, AccessoryFlowControl {

    /**
     * Runs one transaction. The listener gets the approval, decline, abort or failure and any
     * actions required.
     */
    void start(DefaultTransaction transaction, TransactionListener listener);
}
