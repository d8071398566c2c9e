/*
 * Callback for a confirmation prompt on the accessory: success carries its InteractionResult,
 * failure carries an MposError, and both name the accessory.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.InteractionResult;

/**
 * Answer to a confirmation on the accessory.
 */
public interface InteractionConfirmationListener {
    void success(Accessory accessory, InteractionResult result);

    void failure(Accessory accessory, MposError error);
}
