package io.mpos.accessories;

/**
 * Whether an accessory update is available and required.
 */
public enum AccessoryUpdateRequirementStatus {
    /**
     * Values are ordered from least to most urgent.
     */
    NO_UPDATE_AVAILABLE,
    UPDATE_AVAILABLE_BUT_IN_GRACE_PERIOD,
    UPDATE_AVAILABLE_AND_REQUIRED
}
