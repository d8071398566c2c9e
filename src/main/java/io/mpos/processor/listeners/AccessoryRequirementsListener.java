/*
 * Callback for a requirements request: success gives the accessory and its requirement list,
 * failure the accessory and error.
 */
package io.mpos.processor.listeners;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

public interface AccessoryRequirementsListener {

    void success(PaymentAccessory object, List<WhitelistAccessoryRequirement> requirements);

    void failure(PaymentAccessory object, MposError error);
}
