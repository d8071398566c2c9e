/*
 * Base for payment steps that are themselves workflows and run inside an EMV card workflow, which
 * is passed to both constructors. The two constructors differ only in how events come back. One
 * takes a single FragmentCallback; the other takes separate callbacks for skip, transaction change
 * and error. Both hand their arguments unchanged to the superclass constructor.
 */
package io.mpos.payment.workflow;

import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FragmentCallback;
import io.mpos.internal.workflow.callbacks.SkipCallback;
import io.mpos.internal.workflow.callbacks.TransactionChangeCallback;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * A payment step that runs inside a card payment workflow and may ask that workflow for actions.
 */
public abstract class WorkflowFragment extends PaymentWorkflow {

    /**
     * Every step event arrives through the one FragmentCallback; a subclass's workflow overrides
     * only the events it handles.
     */
    public WorkflowFragment(DefaultTransaction transaction, DefaultProvider provider,
                            io.mpos.refund.emv.PaymentWorkflow workflow, FragmentCallback workflowListener) {
        super(transaction, provider, workflow, workflowListener);
    }

    /**
     * Events arrive through three separate callbacks; the constructor does not check them for
     * null.
     */
    public WorkflowFragment(DefaultTransaction transaction, DefaultProvider provider,
                            io.mpos.refund.emv.PaymentWorkflow workflow, SkipCallback successListener,
                            TransactionChangeCallback transactionChangeListener, ErrorCallback failureListener) {
        super(transaction, provider, workflow, successListener, transactionChangeListener, failureListener);
    }
}
