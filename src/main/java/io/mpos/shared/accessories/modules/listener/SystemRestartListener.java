/*
 * Callback that tells whether restarting an accessory succeeded; only a failure carries detail, as
 * an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

/**
 * Result of restarting the accessory.
 */
public interface SystemRestartListener {
    void success(Accessory accessory);

    void failure(Accessory accessory, MposError error);
}
