package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.KeyPressHandler;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionSelectionListener;

import java.util.List;

/**
 * Interaction module for Miura. Only confirmation goes to the device, through a key press handler.
 */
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
        // Each request sets up a new handler; the callback removes it once a key result or a
        // failure arrives.
        KeyPressHandler keyPressHandler = new KeyPressHandler(((MiuraPaymentAccessory) mAccessory), new MiuraInteractionModule$1(this, listener));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(keyPressHandler);
    }

}
