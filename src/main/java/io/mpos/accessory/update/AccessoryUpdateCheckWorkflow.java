/*
 * Runs synchronously, so the listener is called before start returns. It looks up the whitelist
 * entry, asks the accessory whether firmware, software and configuration each need an update
 * against that entry, and adds security when the entry's encryption status is INVALID. One status
 * is then derived from whether any component was collected. Only an MposRuntimeException from the
 * lookup becomes a failure callback; anything thrown by the later checks propagates to the caller.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.core.workflows.AbstractWorkflow;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.EnumSet;

/**
 * Compares the accessory with its whitelist entry and reports which components need an update.
 * An accessory that is not on the whitelist fails the check with the whitelist error.
 */
public class AccessoryUpdateCheckWorkflow extends AbstractWorkflow {

    private final AbstractPaymentAccessory accessory;

    public AccessoryUpdateCheckWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        super(provider);
        this.accessory = accessory;
    }

    public void start(AccessoryUpdateListener listener) {
        WhitelistAccessory whitelistAccessory;
        try {
            whitelistAccessory = provider.getResourceHandler().getWhitelistAccessoryForAccessory(accessory);
        } catch (MposRuntimeException e) {
            // The lookup reports a missing or unusable entry by throwing. Its error goes to the
            // listener, and no requirement is stored on the accessory.
            listener.onAccessoryCheckUpdateFailure(accessory, e.getError());
            return;
        }
        // EnumSet keeps the components in their declaration order, whatever order they are added
        // in.
        EnumSet<AccessoryUpdateRequirementComponent> components = EnumSet.noneOf(AccessoryUpdateRequirementComponent.class);
        if (accessory.firmwareUpdateRequired(whitelistAccessory)) {
            components.add(AccessoryUpdateRequirementComponent.FIRMWARE);
        }
        if (accessory.softwareUpdateRequired(whitelistAccessory)) {
            components.add(AccessoryUpdateRequirementComponent.SOFTWARE);
        }
        if (accessory.configurationUpdateRequired(whitelistAccessory)) {
            components.add(AccessoryUpdateRequirementComponent.CONFIGURATION);
        }
        // Security is decided from the whitelist entry alone, without asking the accessory.
        if (whitelistAccessory.getEncryptionStatus() == WhitelistAccessory.EncryptionStatus.INVALID) {
            components.add(AccessoryUpdateRequirementComponent.SECURITY);
        }
        // Example: with firmware and security flagged, components is {FIRMWARE, SECURITY} and the
        // status is UPDATE_AVAILABLE_AND_REQUIRED. With nothing flagged, the set is empty and the
        // status is NO_UPDATE_AVAILABLE. No other status is produced here.
        AccessoryUpdateRequirementStatus status = components.isEmpty()
                ? AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE
                : AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED;
        DefaultAccessoryUpdateRequirement requirement = new DefaultAccessoryUpdateRequirement(status, components);
        // The requirement is stored before the callback, so the accessory already holds it when
        // the listener runs.
        accessory.setUpdateRequirement(requirement);
        listener.onAccessoryCheckUpdateSuccess(accessory, requirement);
    }
}
