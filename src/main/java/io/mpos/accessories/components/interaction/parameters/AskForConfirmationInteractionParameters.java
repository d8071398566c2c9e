/*
 * A read-only view of a confirmation prompt, as built by
 * InteractionParameters.AskForConfirmationBuilder: the prompt lines, the accepted keys and the
 * layout flags go to the reader together.
 */
package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.ConfirmationKey;
import java.util.EnumSet;

/**
 * Parameters of a confirmation prompt.
 */
public interface AskForConfirmationInteractionParameters {
    String[] getPrompt();

    EnumSet<ConfirmationKey> getConfirmationKeys();

    boolean isCenterText();

    boolean isShowIdleScreen();
}
