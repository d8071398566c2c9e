package io.mpos.accessories;

/**
 * Connection state of an accessory.
 */
public enum AccessoryConnectionState {
    /**
     * CONNECTED_BUT_UNAVAILABLE lets a caller tell a live link from one that can take requests.
     */
    UNKNOWN,
    CONNECTED,
    CONNECTED_BUT_UNAVAILABLE,
    DISCONNECTED
}
