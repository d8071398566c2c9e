/*
 * Callbacks for a card slot subscription: success and update both deliver an AccessoryCardEvent,
 * while failure carries an MposError instead.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.errors.MposError;

/**
 * Card slot status of an accessory.
 */
public interface AccessoryCardStatusUpdateListener {
    void success(Accessory accessory, AccessoryCardEvent event);

    void update(Accessory accessory, AccessoryCardEvent event);

    void failure(Accessory accessory, MposError error);
}
