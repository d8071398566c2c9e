package io.mpos.payment.workflow.support;

import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * The card workflow a payment step runs for, as the step sees it: a step that needs the
 * integrator (signature, identification, application selection) asks for it here.
 */
public interface AccessoryProcessor {

    /**
     * The integrator's answer comes back through the workflow's continueWithAction.
     */
    void requestAction(TransactionAction action, TransactionActionSupport support);
}
