/*
 * Asks for a tip on the accessory's tipping component and folds it into the transaction amount.
 * execute checks in order that there is no session id, that a tipping component exists and is not
 * busy, and that no included tip amount is set. It fails with a DefaultMposError at the first
 * check that does not hold. Otherwise it sets the asking-for-tip state details and starts
 * askForTip. Each component callback clears the active flag before reporting to the caller, and
 * abort forwards to the component only while active is set.
 */
package io.mpos.process.steps.tip;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.process.steps.ProcessContext;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.parameters.DefaultTransactionParameters;

import java.math.BigDecimal;

public class AskForTipStep implements StepHandler {

    private BigDecimal suggestedAmount;

    /**
     * Set once the session check passes; cleared in each askForTip callback.
     */
    private boolean active;

    private TippingAccessoryComponent tippingComponent;

    private DefaultTransactionParameters transactionParameters;

    public AskForTipStep(BigDecimal suggestedAmount) {
        super();
        this.suggestedAmount = suggestedAmount;
    }

    @Override
    public void abort() {
        if (active && tippingComponent != null) {
            tippingComponent.abort();
        }
    }

    @Override
    public void execute(ProcessContext context, final SuccessFailureListener listener) {
        // With a session id the transaction was already registered, so its amount can no longer
        // change.
        if (context.getSessionId() != null) {
            listener.onFailure(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Asking for tip is not possible when starting with the session identifier, the transaction was already registered."));
        } else {
            active = true;
            tippingComponent = (TippingAccessoryComponent) context.getAccessory().getAccessoryComponent(AccessoryComponentType.TIPPING);
            if (tippingComponent != null) {
                if (tippingComponent.isBusy()) {
                    listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "The accessory is busy!"));
                } else {
                    // The cast needs DefaultTransactionParameters, because the setters used on
                    // success exist there; any other parameters type throws ClassCastException.
                    this.transactionParameters = (DefaultTransactionParameters) context.getTransactionParameters();

                    if (this.transactionParameters.getIncludedTipAmount() != null) {
                        listener.onFailure(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Adding tip on device cannot be requested if you have already specified includedTipAmount in TransactionParameters!"));
                    } else {
                        context.setStateDetails(TransactionProcessDetailsStateDetails.PREPARING_TRANSACTION_ASKING_FOR_TIP);

                        AskForTipParameters askForTipParameters = new AskForTipParameters.Builder(transactionParameters.getAmount(), transactionParameters.getCurrency())
                                .suggestedAmount(this.suggestedAmount)
                                .build();

                        tippingComponent.askForTip(askForTipParameters, new AskForTipListener2() {

                            @Override
                            public void aborted() {
                                active = false;
                                listener.onSuccess(null);
                            }

                            @Override
                            public void failure(MposError error) {
                                active = false;
                                listener.onFailure(error);
                            }

                            @Override
                            public void success(BigDecimal includedTipAmount) {
                                active = false;

                                // Example: amount 10.00 and tip 1.50 give amount 11.50 and
                                // included tip 1.50. The prompt itself was built with the pre-tip
                                // amount.
                                BigDecimal newAmount = transactionParameters.getAmount().add(includedTipAmount);
                                transactionParameters.setAmount(newAmount);
                                transactionParameters.setIncludedTipAmount(includedTipAmount);

                                listener.onSuccess(null);
                            }
                        });
                    }
                }
            } else {
                listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND, "The accessory does not support tipping!"));
            }
        }
    }
}
