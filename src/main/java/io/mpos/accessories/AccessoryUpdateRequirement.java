package io.mpos.accessories;

import java.util.EnumSet;

/**
 * Result of an accessory update check.
 */
public interface AccessoryUpdateRequirement {
    AccessoryUpdateRequirementStatus getUpdateRequirementStatus();

    /**
     * An EnumSet iterates in declaration order, so components come back FIRMWARE first.
     */
    EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents();
}
