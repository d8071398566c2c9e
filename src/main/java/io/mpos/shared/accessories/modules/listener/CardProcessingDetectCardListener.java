/*
 * Callbacks for waiting for a card. Success gives the detected CardType with its
 * MagstripeInformation, cancel gives an AbstractCardProcessingModule.CancelReason, and failure
 * gives an MposError. Each callback also names the payment accessory.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;

/**
 * Result of waiting for a card.
 */
public interface CardProcessingDetectCardListener {
    void success(PaymentAccessory accessory, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation);

    void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason reason);

    void failure(PaymentAccessory accessory, MposError error);
}
