package io.mpos.accessories.payment.listener;

import io.mpos.errors.MposError;

/**
 * Result of a display action on a payment accessory.
 */
public interface PaymentAccessoryDisplayActionListener {
    void success();

    /**
     * Receives the MposError describing why the display action did not succeed.
     */
    void failure(MposError error);
}
