/*
 * Carries card processing results from Miura chain handlers to a
 * CardProcessingStartTransactionListener, with the accessory named as the source instead of the
 * handler. Each outcome method that receives a sender first unregisters that handler from the
 * accessory and then forwards the call. The two methods without a sender forward only and leave
 * registrations alone. The listener may be null; removals still happen then, but nothing is
 * forwarded and continueAfterIdentification answers false.
 */
package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;

public class CardProcessingStartTransactionAdapter {

    /**
     * Receives every forwarded call; may be null, so each method checks it before use.
     */
    private CardProcessingStartTransactionListener listener;
    /**
     * Given to the listener as the source of each event, and used to unregister the handler that
     * reported the outcome.
     */
    private MiuraPaymentAccessory accessory;

    public CardProcessingStartTransactionAdapter(CardProcessingStartTransactionListener listener,
                                                 MiuraPaymentAccessory accessory) {
        this.listener = listener;
        this.accessory = accessory;
    }

    public void approved(AbstractMiuraChainHandler sender, DefaultTransaction transaction) {
        // Unregistering comes before the listener is called and runs even with no listener, so the
        // handler is detached whether or not anyone is notified.
        accessory.removeChainHandler(sender);
        if (this.listener != null) {
            listener.approved(accessory, transaction);
        }
    }

    public void failure(AbstractMiuraChainHandler sender, DefaultTransaction transaction, MposError error) {
        accessory.removeChainHandler(sender);
        if (this.listener != null) {
            listener.failure(accessory, transaction, error);
        }
    }

    public void cancel(AbstractMiuraChainHandler sender, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason reason) {
        accessory.removeChainHandler(sender);
        if (this.listener != null) {
            listener.cancel(accessory, transaction, reason);
        }
    }

    public void alternativeCard(AbstractMiuraChainHandler sender, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
        accessory.removeChainHandler(sender);
        if (this.listener != null) {
            listener.alternativeCard(accessory, transaction, cardType, magstripeInformation);
        }
    }

    public void emvError(AbstractMiuraChainHandler sender, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType errorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
        accessory.removeChainHandler(sender);
        if (this.listener != null) {
            listener.emvError(accessory, transaction, errorType, fallbackStatus);
        }
    }

    /**
     * Takes no sender, so no handler is unregistered here.
     */
    public void onlineAuthorization(DefaultTransaction transaction) {
        if (this.listener != null) {
            listener.onlineAuthorization(accessory, transaction);
        }
    }

    public void identified(AbstractMiuraChainHandler sender, DefaultTransaction transaction) {
        accessory.removeChainHandler(sender);
        if (this.listener != null) {
            listener.identified(accessory, transaction);
        }
    }

    /**
     * With no listener the caller receives false.
     */
    public boolean continueAfterIdentification(DefaultTransaction transaction) {
        boolean result = false;
        if (this.listener != null) {
            result = listener.continueAfterIdentification(accessory, transaction);
        }
        return result;
    }

    public void declined(AbstractMiuraChainHandler sender, DefaultTransaction transaction) {
        accessory.removeChainHandler(sender);
        if (this.listener != null) {
            listener.declined(accessory, transaction);
        }
    }

}
