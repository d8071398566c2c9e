/*
 * Callbacks for waiting until the card is removed: success carries only the payment accessory,
 * cancel a CancelReason from AbstractCardProcessingModule, and failure an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;

/**
 * Result of waiting for the card to be removed.
 */
public interface CardProcessingRemoveCardListener {
    void success(PaymentAccessory accessory);

    void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason reason);

    void failure(PaymentAccessory accessory, MposError error);
}
