package io.mpos.accessories.components.interaction;

/**
 * List of defined prompts
 */
public enum InteractionPrompt {

    /**
     * Indicates empty prompt view
     */
    EMPTY,

    /**
     * Indicates to use input prompt which allows user to enter a tip.
     */
    ENTER_TIP,

    /**
     * Indicates to use input prompt which allows user to enter a mobile number.
     */
    ENTER_MOBILE_NUMBER,

    /**
     * Indicates to use input prompt which allows user to enter a table number.
     */
    ENTER_TABLE_NUMBER,

    /**
     * Indicates to use prompt that allows user to enter an amount, e.g. tips,
     */
    ENTER_AMOUNT,
 }
