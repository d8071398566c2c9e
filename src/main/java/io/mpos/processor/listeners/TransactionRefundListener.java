package io.mpos.processor.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Processor callback of a refund request.
 */
public interface TransactionRefundListener {
    void success(Transaction transaction);

    /**
     * A failure carries only the error. No transaction is passed back.
     */
    void failure(MposError error);
}
