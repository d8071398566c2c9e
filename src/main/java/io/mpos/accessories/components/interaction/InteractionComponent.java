package io.mpos.accessories.components.interaction;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;

/**
 * Interface to indicate accessory component that supports to display an text array
 * and prompt user to enter a number. Dedicated interface are used to allow accessories with different interaction
 * capabilities (e.g. screen with multiple line support or accessories that solely brand logo).
 */
public interface InteractionComponent extends AccessoryComponent {

    /**
     * Prompts user to enter number related to specific prompt e.g. mobile number or table number
     */
    void askForNumber(AskForNumberInteractionParameters params, AskForNumberListener listener);

    /**
     * Shows a prompt and reports through the listener which confirmation key was pressed.
     */
    void askForConfirmation(final AskForConfirmationInteractionParameters interaction, final AskForConfirmationListener listener);

    /**
     * Each array element is intended as one display line.
     */
    void displayText(final String[] textArray, GenericInteractionComponentListener listener);

    /**
     * Returns the display to its idle screen; see Accessory.getIdleScreenText.
     */
    void displayIdleScreen(GenericInteractionComponentListener listener);
}
