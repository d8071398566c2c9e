package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;

/**
 * Callback for card removal. The handler is removed on both outcomes; a null listener means the
 * result is ignored.
 */
final class MiuraCardProcessingModule$4 implements ChainHandlerListener {

    private MiuraCardProcessingModule module;
    private CardProcessingRemoveCardListener listener;

    MiuraCardProcessingModule$4(MiuraCardProcessingModule handler, CardProcessingRemoveCardListener listener1) {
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
