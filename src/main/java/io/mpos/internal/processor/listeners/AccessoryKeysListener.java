package io.mpos.internal.processor.listeners;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryKeys;

/**
 * Result of a request for the keys to load onto an accessory.
 */
public interface AccessoryKeysListener {

    /**
     * Both outcomes name the accessory the keys were requested for.
     */
    void success(Accessory accessory, AccessoryKeys keys);

    void failure(Accessory accessory, MposError error);
}
