package io.mpos.accessories.components.interaction;

/**
 * Keys a confirmation can accept.
 */
public enum ConfirmationKey {
    /**
     * InteractionParameters uses OK and CANCEL as the default keys of a confirmation.
     */
    OK,
    CANCEL,
    BACK,
    NUMERIC
}
