/*
 * Callback that receives an accessory's configuration as a Set of ConfigurationItem, so the order
 * of items means nothing, or receives an MposError on failure.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import java.util.Set;

/**
 * The accessory's configuration items.
 */
public interface SystemGetConfigurationListener {
    void success(Accessory accessory, Set<ConfigurationItem> configurationItems);

    void failure(Accessory accessory, MposError error);
}
