package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Result of sending a receipt.
 */
public interface SendReceiptListener {
    /**
     * The identifier comes back so the answer can be matched to its request.
     */
    void onCompleted(String transactionIdentifier, MposError error);
}
