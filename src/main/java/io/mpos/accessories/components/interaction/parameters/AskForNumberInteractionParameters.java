/*
 * A read-only view of a number entry prompt, as built by
 * InteractionParameters.AskForNumberBuilder.
 */
package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.transactions.Currency;
import java.math.BigDecimal;

/**
 * Parameters of a number entry prompt.
 */
public interface AskForNumberInteractionParameters {
    InteractionPrompt getInteractionPrompt();

    int[] getPromptIndexes();

    /**
     * Set together with the currency and the displayAmount flag by displayAmountOnTop, and null
     * otherwise.
     */
    BigDecimal getAmount();

    Currency getCurrency();

    BigDecimal getDefaultNumber();

    /**
     * Boxed so that null can mean numberFormat was never called on the builder.
     */
    Integer getIntegerDigits();

    Integer getFractionDigits();

    boolean isAutoConfirm();

    boolean isDisplayAmount();

    boolean isShowIdleScreen();
}
