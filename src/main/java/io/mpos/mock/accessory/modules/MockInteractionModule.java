/*
 * Simulates the cardholder-facing choices of a payment accessory. requestApplicationSelection
 * remembers the listener and candidate list and asks the accessory's workflow interaction for an
 * APPLICATION_SELECTION action; when continueWithAction later gets that action's response, the
 * remembered listener receives the list and the chosen application. Confirmation requests are
 * answered YES at once.
 */
package io.mpos.mock.accessory.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.InteractionResult;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionSelectionListener;
import io.mpos.shared.transactions.actionresponse.TransactionActionApplicationSelectionResponse;
import io.mpos.shared.transactions.actionsupport.DefaultApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public class MockInteractionModule extends AbstractInteractionModule {

    /**
     * Hold state between requestApplicationSelection and continueWithAction; each new request
     * replaces both.
     */
    InteractionSelectionListener selectionListener;
    List<ApplicationInformation> applications;

    public MockInteractionModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        // Other actions are ignored, and the response must be a
        // TransactionActionApplicationSelectionResponse or the cast throws ClassCastException.
        if (TransactionAction.APPLICATION_SELECTION.equals(action)) {
            if (selectionListener != null) {
                TransactionActionApplicationSelectionResponse selection = (TransactionActionApplicationSelectionResponse) response;
                selectionListener.success(mAccessory, applications, selection.getApplicationInformation());
            }
        }
    }

    @Override
    public void requestApplicationSelection(List<ApplicationInformation> applicationInformation, String[] message, InteractionSelectionListener listener) {
        selectionListener = listener;
        applications = applicationInformation;
        DefaultApplicationSelectionTransactionActionSupport selection = new DefaultApplicationSelectionTransactionActionSupport(applicationInformation, message);
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.APPLICATION_SELECTION, selection);
    }

    @Override
    public void requestConfirmation(InteractionConfirmationListener listener) {
        // Requires a non-null listener, which is answered on the caller's thread.
        listener.success(mAccessory, InteractionResult.YES);
    }
}
