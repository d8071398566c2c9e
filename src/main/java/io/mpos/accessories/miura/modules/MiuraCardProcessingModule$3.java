package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Callback for abort. It removes the handler before notifying, so a new chain can be set up from
 * inside the listener without the finished abort chain still registered.
 */
final class MiuraCardProcessingModule$3 implements ChainHandlerListener {

    private MiuraCardProcessingModule module;
    private CardProcessingAbortTransactionListener listener;
    private DefaultTransaction transaction;

    MiuraCardProcessingModule$3(MiuraCardProcessingModule module1, CardProcessingAbortTransactionListener listener1, DefaultTransaction transaction1) {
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
            // A failed abort still removes its handler, which leaves the accessory free for the
            // next operation.
            this.listener.failure(module.mAccessory, transaction, error);
        }
    }
}
