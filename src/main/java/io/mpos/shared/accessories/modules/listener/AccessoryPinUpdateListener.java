/*
 * Callbacks for PIN entry subscriptions: update pairs an AccessoryPinEvent with a digit count,
 * success carries only the accessory, and failure an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.events.AccessoryPinEvent;

/**
 * PIN entry events of an accessory.
 */
public interface AccessoryPinUpdateListener {
    void success(Accessory accessory);

    void update(Accessory accessory, AccessoryPinEvent event, int digits);

    void failure(Accessory accessory, MposError error);
}
