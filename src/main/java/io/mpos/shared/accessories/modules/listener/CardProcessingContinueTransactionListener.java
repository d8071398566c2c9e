/*
 * Callbacks for continuing a card transaction: both outcomes carry the payment accessory and the
 * transaction, and failure also adds an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Result of continuing the card transaction.
 */
public interface CardProcessingContinueTransactionListener {
    void success(PaymentAccessory accessory, Transaction transaction);

    void failure(PaymentAccessory accessory, Transaction transaction, MposError error);
}
