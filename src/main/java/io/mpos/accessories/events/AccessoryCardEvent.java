package io.mpos.accessories.events;

/**
 * Card slot events of an accessory.
 */
public enum AccessoryCardEvent {
    /**
     * On updates, setup treats INSERTED as present and REMOVED as absent. UNKNOWN and SWIPED leave
     * the flag unchanged.
     */
    UNKNOWN,
    INSERTED,
    REMOVED,
    SWIPED
}
