package io.mpos.accessories;

/**
 * Operating state of an accessory.
 */
public enum AccessoryState {
    /**
     * UPDATING is kept apart from IDLE so a caller can hold back requests during an update.
     */
    UNKNOWN,
    IDLE,
    UPDATING
}
