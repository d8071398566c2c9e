/*
 * Callback for activating encryption on an accessory: success reports the resulting
 * EncryptionDetails and whether activation took effect, failure reports an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetails;

/**
 * Result of activating encryption.
 */
public interface EncryptionActivateListener {
    void success(Accessory accessory, EncryptionDetails encryptionDetails, boolean activated);

    void failure(Accessory accessory, MposError error);
}
