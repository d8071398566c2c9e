/*
 * Outcome of sending a receipt, keyed by the transaction identifier; a failure also carries the
 * MposError.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;

/**
 * Result of sending a customer receipt.
 */
public interface SendCustomerReceiptListener extends MposListener {
    void onCustomerReceiptSendSuccess(String transactionIdentifier);

    void onCustomerReceiptSendFailure(String transactionIdentifier, MposError error);
}
