package io.mpos.core.workflows;

import io.mpos.errors.MposError;
import io.mpos.resolvecard.CardWorkflowState;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * A card workflow (card resolution or a card payment) as the transaction workflow drives it.
 */
public interface WorkflowCallbacks extends WorkflowInteraction, AccessoryFlowControl {

    /**
     * Runs the card workflow and reports its outcome to listener.
     */
    void start(Listener listener);

    /**
     * What a card workflow reports back to the workflow that started it.
     */
    interface Listener {

        /**
         * The transaction passed in carries the approved result.
         */
        void onApproved(DefaultTransaction transaction);

        /**
         * The transaction ended without approval; its status tells declined, aborted or error.
         */
        void onFailed(DefaultTransaction transaction, MposError error);

        /**
         * The card cannot be used as it is: a card has to be presented again in this state.
         */
        void onCardStateRequired(CardWorkflowState state);

        /**
         * The card turned out to be of another kind; the payment restarts with these details.
         */
        void onPaymentDetails(DefaultPaymentDetails paymentDetails);

        /**
         * The workflow needs a decision on action before it can go on; support belongs to that
         * action.
         */
        void onActionRequired(TransactionAction action, TransactionActionSupport support);
    }
}
