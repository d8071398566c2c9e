/*
 * Runs the interaction requests for a Miura accessory (confirmation, number entry, idle screen and
 * text display), one at a time. Each request creates a new MiuraInteraction, stores it as the
 * current one and starts it. While the current one reports busy, any further request fails at once
 * with ACCESSORY_BUSY and the running interaction is left alone. abort and isBusy are passed on to
 * the current interaction.
 */
package io.mpos.accessories.miura.components;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.interaction.AskForConfirmationListener;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.GenericInteractionComponentListener;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;

public final class MiuraInteractionComponent implements InteractionComponent{
    /**
     * Keeps the last interaction even after it finishes; it counts as busy only while its own
     * isBusy is true.
     */
    private MiuraInteraction currentComponent;
    private MiuraPaymentAccessory accessory;

    public MiuraInteractionComponent(MiuraPaymentAccessory accessory) {
        this.accessory = accessory;
    }

    @Override
    public final AccessoryComponentType getType() {
        return AccessoryComponentType.INTERACTION;
    }

    @Override
    public final void abort() {
        if (currentComponent != null) {
            // Forwarded even when the interaction has finished; each interaction checks its own
            // state, and the display ones only log a warning.
            currentComponent.abort();
        }
    }

    @Override
    public final boolean isBusy() {
        return currentComponent != null && currentComponent.isBusy();
    }

    @Override
    public final void askForConfirmation(AskForConfirmationInteractionParameters parameters,
                                         AskForConfirmationListener listener) {
        if (this.isBusy()) {
            // The rejection goes to the new request's listener, not to the running interaction's
            // listener.
            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "An interaction task is ongoing."));
        }
        else {
            // Replaced before start, so an isBusy call made during start, or from a listener that
            // start calls synchronously, sees the new interaction.
            this.currentComponent = new MiuraConfirmationComponent(this.accessory, parameters, listener);
            this.currentComponent.start();
        }
    }

    @Override
    public final void askForNumber(AskForNumberInteractionParameters parameters,
                                   AskForNumberListener listener) {
        if (this.isBusy()) {
            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "An interaction task is ongoing."));
        }
        else {
            this.currentComponent = new MiuraAskForNumberComponent(this.accessory, parameters, listener);
            this.currentComponent.start();
        }
    }

    @Override
    public final void displayIdleScreen(GenericInteractionComponentListener listener) {
        if (this.isBusy()) {
            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "An interaction task is ongoing."));
        }
        else {
            this.currentComponent = new MiuraDisplayIdleScreenComponent(this.accessory, listener);
            this.currentComponent.start();
        }
    }

    @Override
    public final void displayText(String[] text, GenericInteractionComponentListener listener) {
        if (this.isBusy()) {
            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "An interaction task is ongoing."));
        }
        else {
            this.currentComponent = new MiuraDisplayTextComponent(this.accessory, text, listener);
            this.currentComponent.start();
        }
    }
}
