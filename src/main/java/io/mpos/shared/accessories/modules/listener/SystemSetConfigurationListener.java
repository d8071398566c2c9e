package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import java.util.List;

/**
 * Result of installing configuration; the flag tells whether the accessory restarts.
 */
public interface SystemSetConfigurationListener {
    /**
     * failure does not return the requirements, unlike SystemSetSoftwareListener.
     */
    void success(Accessory accessory, List<WhitelistAccessoryRequirement> requirements, boolean restart);

    void failure(Accessory accessory, MposError error);
}
