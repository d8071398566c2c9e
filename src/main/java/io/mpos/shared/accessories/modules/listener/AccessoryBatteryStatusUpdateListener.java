/*
 * Callbacks for a battery subscription: success and update both carry the state and an integer
 * level, while failure carries an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.errors.MposError;

/**
 * Battery status of an accessory.
 */
public interface AccessoryBatteryStatusUpdateListener {
    void success(Accessory accessory, AccessoryBatteryState state, int level);

    void update(Accessory accessory, AccessoryBatteryState state, int level);

    void failure(Accessory accessory, MposError error);
}
