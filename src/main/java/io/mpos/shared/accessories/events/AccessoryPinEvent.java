package io.mpos.shared.accessories.events;

/**
 * PIN entry events of an accessory.
 */
public enum AccessoryPinEvent {
    /**
     * Constant order fixes the ordinal values; if ordinals are stored, add new events only at the
     * end.
     */
    UNKNOWN,
    DIGITS_CHANGED,
    ENTRY_COMPLETED,
    ENTRY_ERROR,
    INCORRECT,
    LAST_TRY,
    OK
}
