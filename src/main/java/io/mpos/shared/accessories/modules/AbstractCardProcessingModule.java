/*
 * Declares the card-handling steps that a payment accessory module supplies: starting contact or
 * NFC transactions, detecting a card and its removal, requesting a PIN, continuing after online
 * authorization, and aborting. Each step reports through a listener passed with the call.
 * Subclasses receive the accessory through the parent constructor and must implement every
 * abstract step; application selection is the one step with a default body. The nested enums give
 * a shared vocabulary for interfaces, cancel reasons, card types, EMV errors and fallback status.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.EnumSet;

public abstract class AbstractCardProcessingModule extends AbstractModule {
    public AbstractCardProcessingModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }


    public abstract void abortTransaction(final DefaultTransaction transaction, final CardProcessingAbortTransactionListener listener);

    /**
     * The default body does nothing, so the listener is never called unless a subclass overrides
     * this.
     */
    public void continueTransactionWithAppSelection(final DefaultTransaction transaction, final ApplicationInformation chosenApplicationInformation, final GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction> listener) {
        //N/A
    }

    public abstract void continueTransactionWithOnlineAuthorization(final DefaultTransaction transaction, final boolean transactionIsAuthorizedOnline, final CardProcessingContinueTransactionListener listener);

    /**
     * Because interfaces is an EnumSet, each of MAGSTRIPE, ICC and NFC appears at most once and
     * iteration follows declaration order.
     */
    public abstract void detectCardOnInterface(final EnumSet<ActiveInterface> interfaces, final boolean anticipateCardRemoval, final CardProcessingDetectCardListener listener);

    public abstract void detectCardRemoval(final CardProcessingRemoveCardListener listener);

    public abstract void requestPIN(final DefaultTransaction transaction, boolean readOfflinePin, final CardProcessingRequestPINListener listener);

    public abstract void setNewTransaction(DefaultTransaction transaction);

    public abstract void startNFCTransaction(DefaultTransaction transaction, CardProcessingStartTransactionListener listener);

    /**
     * timeoutSeconds is boxed, so a caller can pass null; what null means is left to the subclass.
     */
    public abstract void startTransaction(DefaultTransaction transaction, CardProcessingStartTransactionListener listener, Integer timeoutSeconds);

    public enum ActiveInterface {
        MAGSTRIPE,
        ICC,
        NFC
    }


    public enum CancelReason {
        UNKNOWN,
        CARD_REMOVED,
        USER_CANCELED,
        USER_OPTED_OUT,
        NFC_TIMED_OUT,
    }

    public enum CardType {
        UNKNOWN,
        MAGSTRIPE,
        ICC,
        EMV
    }

    public enum EmvErrorType {
        UNKNOWN,
        CARD_NOT_RESPONDING,
        CARD_ICC_ERROR,
        CARD_NOT_SUPPORTED,
        INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED,
        INTERFACE_SWITCH_TO_ICC_REQUIRED
    }

    public enum FallbackStatus {
        UNKNOWN,
        ALLOWED,
        NOT_ALLOWED,
    }
}
