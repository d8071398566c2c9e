package io.mpos.accessories;

/**
 * Charging state of an accessory's battery.
 */
public enum AccessoryBatteryState {
    /**
     * A missing reading can be reported as UNKNOWN rather than a guessed level state.
     */
    UNKNOWN,
    UNPLUGGED,
    CHARGING,
    FULL,
    CRITICAL
}
