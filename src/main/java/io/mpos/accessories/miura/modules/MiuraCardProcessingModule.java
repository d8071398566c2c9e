/*
 * Bridges the shared card-processing API to a Miura reader by turning each request into a chain
 * handler on the accessory. Every request method builds a handler, wraps the caller's listener in
 * a callback, and passes the handler to addAndSetupChainHandler. The two start methods use
 * CardProcessingStartTransactionAdapter as that callback; the other methods use one of the nested
 * callback classes. Each nested callback later removes that same handler from the accessory and
 * then forwards the outcome to the listener. The accessory is cast to MiuraPaymentAccessory on
 * every use. Only the NFC start keeps its handler in a field, which setNewTransaction reuses.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.CardProcessingStartTransactionAdapter;
import io.mpos.accessories.miura.callbacks.CardStatusListener2;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.chain.CardStatusChainHandler;
import io.mpos.accessories.miura.chain.NfcTransactionHandler;
import io.mpos.accessories.miura.chain.OnlineAuthorisationHandler;
import io.mpos.accessories.miura.chain.OnlinePinHandler;
import io.mpos.accessories.miura.chain.StrictAbortChainHandler;
import io.mpos.accessories.miura.chain.TransactionChainHandler;
import io.mpos.accessories.miura.chain.CardStatusHandler;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelBypassFailureListener;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.helper.ByteHelper;

import java.util.EnumSet;

public class MiuraCardProcessingModule extends AbstractCardProcessingModule {

    /**
     * Set only by startNFCTransaction and read only by setNewTransaction. Nothing here clears it,
     * so it keeps pointing at the last NFC handler built.
     */
    private NfcTransactionHandler mChainHandler;

    /**
     * The superclass stores the accessory as mAccessory. Every method below casts it to
     * MiuraPaymentAccessory, so any other PaymentAccessory fails with ClassCastException on the
     * first call.
     */
    public MiuraCardProcessingModule(final PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void abortTransaction(final DefaultTransaction transaction, final CardProcessingAbortTransactionListener listener) {
        // The abort chain needs to know whether the card was read contactless. The transaction
        // must already carry payment details, because getPaymentDetails() is dereferenced without
        // a check.
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();
        // For example, a source of NFC_MAGSTRIPE or NFC_ICC gives true. Any other source,
        // including null, gives false.
        boolean isContactlessTransaction = source == PaymentDetailsSource.NFC_ICC || source == PaymentDetailsSource.NFC_MAGSTRIPE;
        // AbortTransactionCallback removes this handler when it finishes and reports back with the
        // same transaction passed in here.
        StrictAbortChainHandler abortChain = new StrictAbortChainHandler(((MiuraPaymentAccessory) mAccessory), isContactlessTransaction, new AbortTransactionCallback(this, listener, transaction));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(abortChain);
    }

    @Override
    public void continueTransactionWithOnlineAuthorization(final DefaultTransaction transaction, final boolean onlineDialogSuccessful, final CardProcessingContinueTransactionListener listener) {
        // onlineDialogSuccessful is handed to the handler unchanged. Success or failure comes back
        // through ContinueTransactionCallback together with this transaction.
        OnlineAuthorisationHandler authorisationHandler = new OnlineAuthorisationHandler(((MiuraPaymentAccessory) mAccessory), new ContinueTransactionCallback(this, listener, transaction), onlineDialogSuccessful, transaction);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(authorisationHandler);

    }

    @Override
    public void detectCardOnInterface(final EnumSet<ActiveInterface> supportedCardTypes, final boolean allowOptOut, final CardProcessingDetectCardListener listener) {
        // allowOptOut goes to the handler. The outcome comes back through DetectCardCallback: a
        // card type with any magstripe data, a cancel reason, or an error.
        CardStatusHandler cardStatusChain = new CardStatusHandler(((MiuraPaymentAccessory) mAccessory), new DetectCardCallback(this, listener), allowOptOut);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(cardStatusChain);
    }

    @Override
    public void detectCardRemoval(final CardProcessingRemoveCardListener listener) {
        MiuraPaymentAccessory accessory = (MiuraPaymentAccessory) mAccessory;
        // This callback is the one wired into the chain handler, so it alone reports removal
        // success or failure to the listener.
        RemoveCardCallback removalListener = new RemoveCardCallback(this, listener);
        // This listener is created but never passed on.
        new RemoveCardListenerHolder(this, listener);
        CardStatusChainHandler cardRemovalChain = new CardStatusChainHandler(accessory, removalListener);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(cardRemovalChain);
    }

    @Override
    public void requestPIN(final DefaultTransaction transaction, final boolean allowBypass, final CardProcessingRequestPINListener listener) {
        // allowBypass goes to the handler. Whether bypass, cancel, failure or success follows is
        // decided by OnlinePinHandler and reported through RequestPinCallback.
        OnlinePinHandler pinHandler = new OnlinePinHandler(((MiuraPaymentAccessory) mAccessory), transaction, allowBypass, new RequestPinCallback(this, listener, transaction));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(pinHandler);
    }

    @Override
    public void setNewTransaction(final DefaultTransaction transaction) {
        // Precondition: startNFCTransaction must already have run on this module, otherwise
        // mChainHandler is null and this throws NullPointerException. Only the most recent NFC
        // handler receives the new transaction.
        this.mChainHandler.setTransaction(transaction);

    }

    @Override
    public void startNFCTransaction(final DefaultTransaction transaction,
                                    final CardProcessingStartTransactionListener listener) {
        // The adapter wraps the caller's listener together with the accessory, and it receives the
        // handler's results in place of a nested callback.
        CardProcessingStartTransactionAdapter adapter = new CardProcessingStartTransactionAdapter(listener, (MiuraPaymentAccessory) mAccessory);
        // Storing the handler here replaces any earlier NFC handler, so a later setNewTransaction
        // targets this one.
        mChainHandler = new NfcTransactionHandler((MiuraPaymentAccessory) mAccessory, transaction, adapter);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(mChainHandler);
    }

    @Override
    public void startTransaction(final DefaultTransaction transaction, final CardProcessingStartTransactionListener listener,
                                 final Integer cardOptionFlags) {
        CardProcessingStartTransactionAdapter adapter = new CardProcessingStartTransactionAdapter(listener, (MiuraPaymentAccessory) mAccessory);
        // Unlike the NFC path, this handler is not kept in a field, so setNewTransaction cannot
        // reach it.
        TransactionChainHandler chainHandler = new TransactionChainHandler((MiuraPaymentAccessory) mAccessory, transaction, adapter);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(chainHandler);
    }

    /**
     * Each detect-card outcome first removes the finished handler from the accessory, then
     * forwards to the listener if there is one. With a null listener the result is simply dropped
     * after cleanup.
     */
    static final class DetectCardCallback implements CardStatusListener2 {

        private MiuraCardProcessingModule module;
        private CardProcessingDetectCardListener listener;

        DetectCardCallback(MiuraCardProcessingModule handler, CardProcessingDetectCardListener listener1) {
            this.module = handler;
            this.listener = listener1;
        }

        @Override
        public final void onFailure(final AbstractMiuraChainHandler chainHandler, final MposError error) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            if (listener != null) {
                this.listener.failure(module.mAccessory, error);
            }
        }

        @Override
        public final void onCancelled(final AbstractMiuraChainHandler chainHandler, final AbstractCardProcessingModule.CancelReason reason) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            if (listener != null) {
                this.listener.cancel(module.mAccessory, reason);
            }
        }

        @Override
        public final void onCardDetected(final AbstractMiuraChainHandler chainHandler, final AbstractCardProcessingModule.CardType cardType, final MagstripeInformation magstripeInformation) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            if (listener != null) {
                this.listener.success(module.mAccessory, cardType, magstripeInformation);
            }
        }
    }

    /**
     * Uses the same remove-then-notify order as the other callbacks. The transaction captured at
     * construction is passed back on both outcomes, so the listener gets the transaction the
     * continue call was made for.
     */
    static final class ContinueTransactionCallback implements ChainHandlerListener {

        private MiuraCardProcessingModule module;
        private CardProcessingContinueTransactionListener listener;
        private DefaultTransaction transaction;

        ContinueTransactionCallback(MiuraCardProcessingModule handler, CardProcessingContinueTransactionListener listener1, DefaultTransaction transaction1) {
            this.module = handler;
            this.listener = listener1;
            this.transaction = transaction1;
        }

        @Override
        public final void onSuccess(final AbstractMiuraChainHandler chainHandler) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            if (listener != null) {
                this.listener.success(module.mAccessory, transaction);
            }
        }

        @Override
        public final void onFailure(final AbstractMiuraChainHandler chainHandler, final MposError error) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            if (listener != null) {
                this.listener.failure(module.mAccessory, transaction, error);
            }
        }
    }

    /**
     * Has the same shape as ContinueTransactionCallback but reports to an abort listener. Removal
     * happens before the null check, so a finished abort handler is removed even when there is no
     * listener.
     */
    static final class AbortTransactionCallback implements ChainHandlerListener {

        private MiuraCardProcessingModule module;
        private CardProcessingAbortTransactionListener listener;
        private DefaultTransaction transaction;

        AbortTransactionCallback(MiuraCardProcessingModule module1, CardProcessingAbortTransactionListener listener1, DefaultTransaction transaction1) {
            this.module = module1;
            this.listener = listener1;
            this.transaction = transaction1;
        }

        @Override
        public final void onSuccess(final AbstractMiuraChainHandler chainHandler) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            if (listener != null) {
                this.listener.success(module.mAccessory, transaction);
            }
        }

        @Override
        public final void onFailure(final AbstractMiuraChainHandler chainHandler, final MposError error) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            if (listener != null) {
                this.listener.failure(module.mAccessory, transaction, error);
            }
        }
    }

    /**
     * Reports card removal without a transaction. Success carries only the accessory; failure
     * carries the accessory and the error.
     */
    static final class RemoveCardCallback implements ChainHandlerListener {

        private MiuraCardProcessingModule module;
        private CardProcessingRemoveCardListener listener;

        RemoveCardCallback(MiuraCardProcessingModule handler, CardProcessingRemoveCardListener listener1) {
            this.module = handler;
            this.listener = listener1;
        }

        @Override
        public final void onSuccess(final AbstractMiuraChainHandler chainHandler) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            if (listener != null) {
                this.listener.success(module.mAccessory);
            }
        }

        @Override
        public final void onFailure(final AbstractMiuraChainHandler chainHandler, final MposError error) {
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
            if (listener != null) {
                this.listener.failure(module.mAccessory, error);
            }
        }
    }

    /**
     * Holds the removal listener for MiuraCardProcessingModule.detectCardRemoval, which builds one
     * but reports through RemoveCardCallback only.
     */
    static final class RemoveCardListenerHolder {

        private final MiuraCardProcessingModule module;
        private final CardProcessingRemoveCardListener listener;

        RemoveCardListenerHolder(MiuraCardProcessingModule module, CardProcessingRemoveCardListener listener) {
            this.module = module;
            this.listener = listener;
        }
    }

    /**
     * Unlike the other callbacks, this one calls the listener without a null check, so requestPIN
     * needs a non-null listener.
     */
    static final class RequestPinCallback implements GenericOperationSuccessCancelBypassFailureListener {

        private MiuraCardProcessingModule module;
        private CardProcessingRequestPINListener listener;
        private DefaultTransaction transaction;

        RequestPinCallback(MiuraCardProcessingModule handler, CardProcessingRequestPINListener listener1, DefaultTransaction transaction1) {
            this.module = handler;
            this.listener = listener1;
            this.transaction = transaction1;
        }

        @Override
        public final void onOperationBypass(final Object o) {
            // The first argument of each method is expected to be the OnlinePinHandler itself and
            // is cast to it, so any other object fails with ClassCastException.
            OnlinePinHandler handler = (OnlinePinHandler) o;
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(handler);
            // Bypass, cancel and failure each hand back the transaction that was given to
            // requestPIN.
            this.listener.bypass(module.mAccessory, transaction);
        }

        @Override
        public final void onOperationCancel(final Object o) {
            OnlinePinHandler handler = (OnlinePinHandler) o;
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(handler);
            this.listener.cancel(module.mAccessory, transaction);
        }

        @Override
        public final void onOperationFailure(final Object o, final MposError mposError) {
            OnlinePinHandler handler = (OnlinePinHandler) o;
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(handler);
            this.listener.failure(module.mAccessory, transaction, mposError);
        }

        @Override
        public final void onOperationSuccess(final Object o, final Object o1) {
            OnlinePinHandler handler = (OnlinePinHandler) o;
            // The second argument must be a TwoValueHolder of two strings. The unchecked cast only
            // fails once a value is read with the wrong type. The first string is converted with
            // ByteHelper.fromHexString, and the second is passed to the listener unchanged.
            TwoValueHolder<String, String> twoValueHolder = (TwoValueHolder<String, String>) o1;
            ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(handler);
            this.listener.success(module.mAccessory, transaction, ByteHelper.fromHexString(twoValueHolder.getFirst()), twoValueHolder.getSecond());
        }
    }

}
