/*
 * Receives the progress of a started card transaction from a card-processing module. The callbacks
 * cover card identification, the final outcomes (approved, declined, online authorization,
 * failure, cancel), EMV errors with their fallback status, and prompts such as application
 * selection, PIN updates and a switch to another card type. Every callback gets the accessory and
 * the transaction.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.List;

public interface CardProcessingStartTransactionListener {

    public void identified(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

    public void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError mposError);

    /**
     * The cancel reason tells apart the different ways the transaction was stopped.
     */
    public void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason);

    public void approved(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

    public void declined(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

    public void onlineAuthorization(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

    /**
     * Carries both the EMV error type and a fallback status, so the listener learns what failed
     * and whether fallback applies.
     */
    public void emvError(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType type, AbstractCardProcessingModule.FallbackStatus status);

    public void appSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction, List<ApplicationInformation> applications);

    public void pinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction transaction, PinInformation info, String[] text);

    /**
     * Receives the new card type and, with it, the magstripe information.
     */
    public void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType newCardType, MagstripeInformation magstripeInformation);

    /**
     * This is the only callback here that returns a value. The listener uses it to answer whether
     * processing should continue once the card has been identified.
     */
    public boolean continueAfterIdentification(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

}
