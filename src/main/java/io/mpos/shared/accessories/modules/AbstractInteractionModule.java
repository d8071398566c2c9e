/*
 * Declares the prompts a payment accessory module shows the user, application selection and
 * confirmation, each answered through a listener.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionSelectionListener;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public abstract class AbstractInteractionModule extends AbstractModule {
    public AbstractInteractionModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }
    /**
     * Does nothing by default; a subclass that has to react to a transaction action overrides it.
     */
    public void continueWithAction(TransactionAction action, TransactionActionResponse actionResponse) {
        //N/A
    }
    /**
     * The response-code parameter uses the C-style array form, which Java treats the same as
     * String[].
     */
    public abstract void requestApplicationSelection(List<ApplicationInformation> applicationInformationList, String applicationSelectionResponseCode[], final InteractionSelectionListener listener);
    public abstract void requestConfirmation(final InteractionConfirmationListener listener);
}
