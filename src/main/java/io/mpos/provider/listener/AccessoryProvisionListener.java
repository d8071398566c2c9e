/*
 * Provider listener that learns whether provisioning an accessory succeeded or failed; a failure
 * also carries the MposError.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

/**
 * Result of provisioning (whitelisting) an accessory.
 */
public interface AccessoryProvisionListener extends MposListener {
    void onAccessoryProvisionSuccess(Accessory accessory);

    void onAccessoryProvisionFailure(Accessory accessory, MposError error);
}
