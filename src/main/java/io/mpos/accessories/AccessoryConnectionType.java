package io.mpos.accessories;

/**
 * Transport an accessory is connected through.
 */
public enum AccessoryConnectionType {
    /**
     * UNKNOWN comes first, so it keeps ordinal 0 when transports are added after TCP.
     */
    UNKNOWN,
    EXTERNAL_ACCESSORY,
    AUDIO_JACK,
    SERIAL_PORT,
    TCP
}
