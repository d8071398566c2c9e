/*
 * Gets a key-press confirmation from a Miura reader. requestConfirmation queues a KeyPressHandler
 * on the accessory, and RequestConfirmationCallback removes that handler and passes the
 * InteractionResult or the error to the listener. The accessory is cast to MiuraPaymentAccessory
 * on every use, so it must be one.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.KeyPressListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.chain.KeyPressHandler;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.InteractionResult;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionSelectionListener;

import java.util.List;

public class MiuraInteractionModule extends AbstractInteractionModule {

    public MiuraInteractionModule(final PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void requestApplicationSelection(final List listOfApplications, final String[] applicationNames,
                                            final InteractionSelectionListener listener) {
    }

    @Override
    public void requestConfirmation(final InteractionConfirmationListener listener) {
        // The callback is the only path back to the caller. The listener must be non-null, since
        // it is called without a check.
        KeyPressHandler keyPressHandler = new KeyPressHandler(((MiuraPaymentAccessory) mAccessory), new RequestConfirmationCallback(this, listener));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(keyPressHandler);
    }

    /**
     * Removes the handler before calling the listener, so the accessory no longer holds the
     * finished key-press handler when the listener runs.
     */
    static final class RequestConfirmationCallback implements KeyPressListener {

        private MiuraInteractionModule module;
        private InteractionConfirmationListener listener;

        RequestConfirmationCallback(MiuraInteractionModule module1, InteractionConfirmationListener listener1) {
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
            listener.success(module.mAccessory, result);
        }
    }

}
