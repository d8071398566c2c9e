package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.CardProcessingStartTransactionAdapter;
import io.mpos.accessories.miura.chain.CardStatusChainHandler;
import io.mpos.accessories.miura.chain.NfcTransactionHandler;
import io.mpos.accessories.miura.chain.OnlineAuthorisationHandler;
import io.mpos.accessories.miura.chain.OnlinePinHandler;
import io.mpos.accessories.miura.chain.StrictAbortChainHandler;
import io.mpos.accessories.miura.chain.TransactionChainHandler;
import io.mpos.accessories.miura.chain.CardStatusHandler;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.EnumSet;

/**
 * Each operation builds a chain handler wired to a callback, then hands it to the accessory
 * through addAndSetupChainHandler; the callback removes that handler before reporting to the
 * caller's listener.
 */
public class MiuraCardProcessingModule extends AbstractCardProcessingModule {

    /**
     * Set only by startNFCTransaction, so setNewTransaction throws a NullPointerException if it
     * runs before any NFC transaction has started.
     */
    private NfcTransactionHandler mChainHandler;

    public MiuraCardProcessingModule(final PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void abortTransaction(final DefaultTransaction transaction, final CardProcessingAbortTransactionListener listener) {
        // Only the two NFC sources count as contactless; every other source, including contact
        // chip and magstripe, takes the non-contactless abort path.
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();
        boolean isContactlessTransaction = source == PaymentDetailsSource.NFC_ICC || source == PaymentDetailsSource.NFC_MAGSTRIPE;
        StrictAbortChainHandler abortChain = new StrictAbortChainHandler(((MiuraPaymentAccessory) mAccessory), isContactlessTransaction, new MiuraCardProcessingModule$3(this, listener, transaction));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(abortChain);
    }

    @Override
    public void continueTransactionWithOnlineAuthorization(final DefaultTransaction transaction, final boolean onlineDialogSuccessful, final CardProcessingContinueTransactionListener listener) {
        // The outcome of the online dialog is passed through, so the handler can continue whether
        // or not the online step succeeded.
        OnlineAuthorisationHandler authorisationHandler = new OnlineAuthorisationHandler(((MiuraPaymentAccessory) mAccessory), new MiuraCardProcessingModule$2(this, listener, transaction), onlineDialogSuccessful, transaction);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(authorisationHandler);

    }

    @Override
    public void detectCardOnInterface(final EnumSet<ActiveInterface> supportedCardTypes, final boolean allowOptOut, final CardProcessingDetectCardListener listener) {
        // The supported card types are not passed to the handler; only allowOptOut reaches it.
        CardStatusHandler cardStatusChain = new CardStatusHandler(((MiuraPaymentAccessory) mAccessory), new MiuraCardProcessingModule$1(this, listener), allowOptOut);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(cardStatusChain);
    }

    @Override
    public void detectCardRemoval(final CardProcessingRemoveCardListener listener) {
        MiuraPaymentAccessory accessory = (MiuraPaymentAccessory) mAccessory;
        // Only this listener is attached to the removal chain, so success and failure reach the
        // caller through it.
        MiuraCardProcessingModule$4 removalListener = new MiuraCardProcessingModule$4(this, listener);
        // This listener is created but never passed on.
        new MiuraCardProcessingModule$5(this, listener);
        CardStatusChainHandler cardRemovalChain = new CardStatusChainHandler(accessory, removalListener);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(cardRemovalChain);
    }

    @Override
    public void requestPIN(final DefaultTransaction transaction, final boolean allowBypass, final CardProcessingRequestPINListener listener) {
        OnlinePinHandler pinHandler = new OnlinePinHandler(((MiuraPaymentAccessory) mAccessory), transaction, allowBypass, new MiuraCardProcessingModule$6(this, listener, transaction));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(pinHandler);
    }

    @Override
    public void setNewTransaction(final DefaultTransaction transaction) {
        // Replaces the transaction on the last NFC handler started, not on any other handler that
        // may be running.
        this.mChainHandler.setTransaction(transaction);

    }

    @Override
    public void startNFCTransaction(final DefaultTransaction transaction,
                                    final CardProcessingStartTransactionListener listener) {
        CardProcessingStartTransactionAdapter adapter = new CardProcessingStartTransactionAdapter(listener, (MiuraPaymentAccessory) mAccessory);
        // Overwrites the reference kept for setNewTransaction, so after a second NFC start only
        // the newest handler gets updated.
        mChainHandler = new NfcTransactionHandler((MiuraPaymentAccessory) mAccessory, transaction, adapter);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(mChainHandler);
    }

    @Override
    public void startTransaction(final DefaultTransaction transaction, final CardProcessingStartTransactionListener listener,
                                 final Integer cardOptionFlags) {
        CardProcessingStartTransactionAdapter adapter = new CardProcessingStartTransactionAdapter(listener, (MiuraPaymentAccessory) mAccessory);
        // Unlike the NFC path, this handler is not stored, so setNewTransaction does not affect
        // it; cardOptionFlags is not used.
        TransactionChainHandler chainHandler = new TransactionChainHandler((MiuraPaymentAccessory) mAccessory, transaction, adapter);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(chainHandler);
    }

}
