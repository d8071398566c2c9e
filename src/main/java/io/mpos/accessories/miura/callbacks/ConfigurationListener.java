/*
 * Delivers the configuration items read from the reader as a set, or the chain handler and its
 * error when the read fails.
 */
package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import java.util.Set;

/**
 * The reader's configuration items.
 */
public interface ConfigurationListener {
    void onConfiguration(AbstractMiuraChainHandler handler, Set<ConfigurationItem> configurationItems);

    void onError(AbstractMiuraChainHandler handler, MposError error);
}
