package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;

/**
 * Callback for the idle screen. It removes the finished handler, and a null listener means the
 * outcome is ignored.
 */
final class MiuraDisplayModule$2 implements ChainHandlerListener {

    private MiuraDisplayModule module;
    private DisplayIdleScreenListener listener;

    MiuraDisplayModule$2(MiuraDisplayModule module1, DisplayIdleScreenListener listener1) {
        this.module = module1;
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
