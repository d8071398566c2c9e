package io.mpos.accessories;

/**
 * Parts of an accessory that can need an update.
 */
public enum AccessoryUpdateRequirementComponent {
    /**
     * Several of these can be needed at once, which is why they are returned as a set.
     */
    FIRMWARE,
    SOFTWARE,
    CONFIGURATION,
    SECURITY
}
