/*
 * Keeps the active phase of one transaction in current, switching it between card resolution and
 * the payment workflow ProviderHelper returns. Action responses, availability, reset and listener
 * changes are all delegated to current. start must run first, since it stores the transaction and
 * listener the other methods use.
 */
package io.mpos.transaction.workflow;

import io.mpos.core.workflows.WorkflowCallbacks;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.workflow.callbacks.WorkflowCallback;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.resolvecard.CardWorkflowState;
import io.mpos.resolvecard.DefaultResolveCardWorkflow;
import io.mpos.resolvecard.ResolveCardUpgrade;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelUpgradeFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * Resolves the card (DefaultResolveCardWorkflow), then runs the payment workflow that
 * ProviderHelper picks for the card's source. A payment workflow can hand the card back for
 * another resolution or switch to other payment details; its end is reported to the listener by
 * the transaction's status.
 */
public class DefaultTransactionWorkflow implements TransactionWorkflow, WorkflowCallbacks.Listener {

    private final DefaultProvider provider;
    private DefaultTransaction transaction;
    private TransactionListener listener;
    /**
     * The workflow most recently made active, either a resolve-card workflow or a payment
     * workflow; null until start.
     */
    private WorkflowCallbacks current;

    public DefaultTransactionWorkflow(DefaultProvider provider) {
        this.provider = provider;
    }

    @Override
    public void start(DefaultTransaction transaction, TransactionListener listener) {
        this.transaction = transaction;
        this.listener = listener;
        // Every transaction begins by waiting for a card.
        resolveCard(CardWorkflowState.WAITING_FOR_CARD);
    }

    private void resolveCard(CardWorkflowState state) {
        DefaultResolveCardWorkflow workflow = new DefaultResolveCardWorkflow(provider, transaction);
        workflow.setState(state);
        current = workflow;
        workflow.setOperationListener(new GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails>() {
            @Override
            public void onOperationSuccess(DefaultTransaction transaction, DefaultPaymentDetails paymentDetails) {
                onPaymentDetails(paymentDetails);
            }

            @Override
            public void onOperationUpgrade(DefaultTransaction transaction, ResolveCardUpgrade upgrade) {
                // The upgrade object is not read; a fresh details object marked NFC_ICC is passed
                // on as if resolution had succeeded.
                DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
                paymentDetails.setSource(PaymentDetailsSource.NFC_ICC);
                onPaymentDetails(paymentDetails);
            }

            @Override
            public void onOperationCancel(DefaultTransaction transaction) {
                // A cancel carries no error of its own, so the transaction's stored error is used;
                // onFailed then reports by status.
                onFailed(transaction, transaction.getError());
            }

            @Override
            public void onOperationFailure(DefaultTransaction transaction, MposError error) {
                onFailed(transaction, error);
            }
        });
    }

    @Override
    public void onPaymentDetails(DefaultPaymentDetails paymentDetails) {
        // Must precede the lookup, because ProviderHelper picks the workflow from the transaction
        // and its payment details.
        transaction.setPaymentDetails(paymentDetails);
        WorkflowCallbacks workflow = ProviderHelper.getPaymentWorkflowForTransaction(provider, transaction);
        // No payment workflow for these details: resolution restarts in CARD_NOT_SUPPORTED, and
        // this can repeat until a supported card arrives or resolution fails.
        if (workflow == null) {
            resolveCard(CardWorkflowState.CARD_NOT_SUPPORTED);
            return;
        }
        current = workflow;
        // Passes this object as the callback listener, so the payment workflow's results come back
        // to the methods below.
        workflow.start(this);
    }

    @Override
    public void onCardStateRequired(CardWorkflowState state) {
        // A new resolve workflow replaces current, in the state the payment workflow asked for.
        resolveCard(state);
    }

    @Override
    public void onApproved(DefaultTransaction transaction) {
        listener.onTransactionApproved(transaction);
    }

    @Override
    public void onFailed(DefaultTransaction transaction, MposError error) {
        // The transaction's status, not the error, decides which listener method fires; e.g.
        // status DECLINED calls onTransactionDeclined even when an error is passed, and that error
        // is dropped.
        switch (transaction.getStatus()) {
            case DECLINED:
                listener.onTransactionDeclined(transaction);
                break;
            case ABORTED:
                listener.onTransactionAborted(transaction);
                break;
            default:
                // Any other status is a failure; a null error, as from a cancel without a stored
                // error, becomes a generic TRANSACTION_ERROR.
                listener.onTransactionFailure(transaction, error != null ? error : new DefaultMposError(ErrorType.TRANSACTION_ERROR));
                break;
        }
    }

    @Override
    public void onActionRequired(TransactionAction action, TransactionActionSupport support) {
        requestAction(action, support);
    }

    @Override
    public void requestAction(TransactionAction action, TransactionActionSupport support) {
        listener.onTransactionActionRequired(transaction, action, support);
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        // Requires start to have run, else current is null; the response goes to whichever phase
        // is active.
        current.continueWithAction(action, response);
    }

    @Override
    public boolean isAvailable() {
        // The only delegate that tolerates a null current, returning false before start.
        return current != null && current.isAvailable();
    }

    @Override
    public void reset() {
        current.reset();
    }

    @Override
    public void setListener(WorkflowCallback callback) {
        current.setListener(callback);
    }
}
