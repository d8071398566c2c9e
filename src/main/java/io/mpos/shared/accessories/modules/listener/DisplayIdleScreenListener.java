package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

/**
 * Result of showing the idle screen.
 */
public interface DisplayIdleScreenListener {
    /**
     * Reports the outcome of one displayIdleScreen request.
     */
    void success(Accessory accessory);

    void failure(Accessory accessory, MposError error);
}
