package io.mpos.accessories.events;

/**
 * Key events of an accessory.
 */
public enum AccessoryKeyEvent {
    /**
     * Setup posts every key event on the bus unchanged, UNKNOWN included.
     */
    UNKNOWN,
    OK,
    CANCEL,
    BACK,
    NUMERIC
}
