/*
 * One mutable object backs both parameter views. Each builder creates its own instance in a field
 * and fills it in, and build returns that same instance typed as the narrower interface. Fields
 * that belong to the other kind of interaction keep their defaults, so a confirmation's getAmount
 * is null and a number entry's getPrompt is null. Because build hands out the builder's own
 * object, a setter called after build changes parameters that were already handed out.
 */
package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.ConfirmationKey;
import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Builds the parameters of an interaction on the reader: {@code new InteractionParameters.Builder()}
 * then {@code askForConfirmation(prompt)} or {@code askForNumber(prompt)}, the options, and
 * {@code build()}. A confirmation accepts OK and CANCEL; the reader shows its idle screen
 * afterwards unless told not to.
 */
public final class InteractionParameters implements AskForConfirmationInteractionParameters, AskForNumberInteractionParameters {

    private String[] prompt;
    /**
     * No builder method replaces this set, so it stays the set created here.
     */
    private EnumSet<ConfirmationKey> confirmationKeys = EnumSet.of(ConfirmationKey.OK, ConfirmationKey.CANCEL);
    private boolean centerText;
    private boolean showIdleScreen = true;
    private InteractionPrompt interactionPrompt;
    private int[] promptIndexes;
    private BigDecimal amount;
    private Currency currency;
    private BigDecimal defaultNumber;
    /**
     * Boxed, so null means numberFormat was not called; numberFormat autoboxes its int arguments
     * into these fields.
     */
    private Integer integerDigits;
    private Integer fractionDigits;
    private boolean autoConfirm;
    private boolean displayAmount;

    /**
     * Private, so instances come only from the builders in this class.
     */
    private InteractionParameters() {
    }

    @Override
    public String[] getPrompt() {
        return prompt;
    }

    @Override
    public EnumSet<ConfirmationKey> getConfirmationKeys() {
        // Returns the stored set itself, so a caller that changes it changes these parameters.
        return confirmationKeys;
    }

    @Override
    public boolean isCenterText() {
        return centerText;
    }

    @Override
    public boolean isShowIdleScreen() {
        return showIdleScreen;
    }

    @Override
    public InteractionPrompt getInteractionPrompt() {
        return interactionPrompt;
    }

    @Override
    public int[] getPromptIndexes() {
        return promptIndexes;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    @Override
    public BigDecimal getDefaultNumber() {
        return defaultNumber;
    }

    @Override
    public Integer getIntegerDigits() {
        return integerDigits;
    }

    @Override
    public Integer getFractionDigits() {
        return fractionDigits;
    }

    @Override
    public boolean isAutoConfirm() {
        return autoConfirm;
    }

    @Override
    public boolean isDisplayAmount() {
        return displayAmount;
    }

    public static class Builder {

        /**
         * Each call starts a new builder with its own instance, so one Builder can produce
         * separate parameter objects.
         */
        public AskForConfirmationBuilder askForConfirmation(String[] prompt) {
            return new AskForConfirmationBuilder(prompt);
        }

        public AskForNumberBuilder askForNumber(InteractionPrompt interactionPrompt) {
            return new AskForNumberBuilder(interactionPrompt);
        }
    }

    public static class AskForConfirmationBuilder {

        private final InteractionParameters parameters = new InteractionParameters();

        /**
         * Package-private, so only Builder and code in this package create these builders.
         */
        AskForConfirmationBuilder(String[] prompt) {
            parameters.prompt = prompt;
        }

        public AskForConfirmationBuilder showIdleScreen(boolean showIdleScreen) {
            parameters.showIdleScreen = showIdleScreen;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so later setter calls on this builder
         * still change it.
         */
        public AskForConfirmationInteractionParameters build() {
            return parameters;
        }
    }

    public static class AskForNumberBuilder {

        private final InteractionParameters parameters = new InteractionParameters();

        AskForNumberBuilder(InteractionPrompt interactionPrompt) {
            parameters.interactionPrompt = interactionPrompt;
        }

        /**
         * Stores the values as given, with no range check; for example, numberFormat(4, 2) records
         * 4 integer digits and 2 fraction digits.
         */
        public AskForNumberBuilder numberFormat(int integerDigits, int fractionDigits) {
            parameters.integerDigits = integerDigits;
            parameters.fractionDigits = fractionDigits;
            return this;
        }

        public AskForNumberBuilder defaultNumber(BigDecimal defaultNumber) {
            parameters.defaultNumber = defaultNumber;
            return this;
        }

        /**
         * Sets three fields at once: the amount and currency to show, and displayAmount to true.
         */
        public AskForNumberBuilder displayAmountOnTop(BigDecimal amount, Currency currency) {
            parameters.amount = amount;
            parameters.currency = currency;
            parameters.displayAmount = true;
            return this;
        }

        /**
         * Stays false if this method is not called.
         */
        public AskForNumberBuilder autoConfirm(boolean autoConfirm) {
            parameters.autoConfirm = autoConfirm;
            return this;
        }

        public AskForNumberInteractionParameters build() {
            return parameters;
        }
    }
}
