package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Callback for continuing after online authorisation. The handler is removed on both outcomes so
 * the accessory never holds a finished chain; with a null listener the result is silently dropped.
 */
final class MiuraCardProcessingModule$2 implements ChainHandlerListener {

    private MiuraCardProcessingModule module;
    private CardProcessingContinueTransactionListener listener;
    private DefaultTransaction transaction;

    MiuraCardProcessingModule$2(MiuraCardProcessingModule handler, CardProcessingContinueTransactionListener listener1, DefaultTransaction transaction1) {
        this.module = handler;
        this.listener = listener1;
        this.transaction = transaction1;
    }

    @Override
    public final void onSuccess(final AbstractMiuraChainHandler chainHandler) {
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
        if (listener != null) {
            // The captured transaction is reported back, not anything the handler produced.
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
