package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

/**
 * Callback for displayText. It removes the handler, then reports the lines it was asked to show.
 * There is no null check on the listener.
 */
final class MiuraDisplayModule$1 implements ChainHandlerListener {

    private MiuraDisplayModule module;
    private GenericOperationSuccessFailureListener listener;
    private String[] text;

    MiuraDisplayModule$1(MiuraDisplayModule module1, GenericOperationSuccessFailureListener listener1, String[] text1) {
        this.module = module1;
        this.listener = listener1;
        this.text = text1;
    }

    @Override
    public final void onSuccess(final AbstractMiuraChainHandler chainHandler) {
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
        // The original lines array is passed back as the success value.
        listener.onOperationSuccess(module.mAccessory, text);
    }

    @Override
    public final void onFailure(final AbstractMiuraChainHandler chainHandler, final MposError error) {
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
        listener.onOperationFailure(module.mAccessory, error);
    }
}
