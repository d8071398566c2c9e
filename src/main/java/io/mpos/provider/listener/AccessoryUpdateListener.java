/*
 * Two success and failure pairs: one for checking whether an accessory needs an update, whose
 * success carries the AccessoryUpdateRequirement, and one for installing it.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.errors.MposError;

/**
 * Results of checking for and installing accessory updates.
 */
public interface AccessoryUpdateListener extends MposListener {
    void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement updateRequirement);

    void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error);

    void onAccessoryUpdateSuccess(Accessory accessory);

    void onAccessoryUpdateFailure(Accessory accessory, MposError error);
}
