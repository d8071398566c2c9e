package io.mpos.internal.processor.listeners;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

/**
 * Result of a request for the configuration an accessory is required to have.
 */
public interface AccessoryConfigurationListener {

    /**
     * Both outcomes name the accessory the configuration request was made for.
     */
    void success(Accessory accessory, List<WhitelistAccessoryRequirement> requirements);

    void failure(Accessory accessory, MposError error);
}
