package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import java.util.List;

/**
 * Result of installing software; the flag tells whether the accessory restarts.
 */
public interface SystemSetSoftwareListener {
    /**
     * Takes PaymentAccessory, not Accessory. failure also returns the requirements, so the caller
     * can tell what failed.
     */
    void success(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> requirements, boolean restart);

    void failure(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> requirements, MposError error);
}
