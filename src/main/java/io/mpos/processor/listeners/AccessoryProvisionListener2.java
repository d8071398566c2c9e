/*
 * Outcome of a processor provisioning request for a payment accessory: success carries the set of
 * whitelisted accessories, failure an MposError.
 */
package io.mpos.processor.listeners;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessory;
import java.util.Set;

/**
 * Processor callback of a provisioning request.
 */
public interface AccessoryProvisionListener2 {
    void success(PaymentAccessory accessory, Set<WhitelistAccessory> whitelist);

    void failure(PaymentAccessory accessory, MposError error);
}
