package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.KeyPressListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.InteractionResult;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;

/**
 * Callback for a confirmation key press. It removes the handler before notifying, and there is no
 * null check on the listener.
 */
final class MiuraInteractionModule$1 implements KeyPressListener {

    private MiuraInteractionModule module;
    private InteractionConfirmationListener listener;

    MiuraInteractionModule$1(MiuraInteractionModule module1, InteractionConfirmationListener listener1) {
        this.module = module1;
        this.listener = listener1;
    }

    @Override
    public final void failure(final AbstractMiuraChainHandler chainHandler, final MposError error) {
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
        listener.failure(module.mAccessory, error);
    }

    @Override
    public final void success(final AbstractMiuraChainHandler chainHandler, final InteractionResult result) {
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
        // The InteractionResult from the handler is passed on unchanged.
        listener.success(module.mAccessory, result);
    }
}
