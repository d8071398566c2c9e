/*
 * Callback that delivers an accessory's key material as a map from names to untyped values, or an
 * MposError when fetching it fails.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import java.util.Map;

/**
 * The accessory's key material for initialising encryption.
 */
public interface EncryptionInitializeListener {
    void success(Accessory accessory, Map<String, Object> keyData);

    void failure(Accessory accessory, MposError error);
}
