package io.mpos.payment.workflow;

import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * Abstract class to define a fragment in the workflow sequence.
 */
public abstract class WorkflowStep {
    /**
     * Subclasses begin their step here, usually by prompting on the accessory.
     */
    public abstract void start();

    /**
     * Delivers an accessory action response; steps ignore actions that are not theirs.
     */
    public abstract void handleAction(final TransactionAction action, final TransactionActionResponse response);

    public abstract void release();
}
