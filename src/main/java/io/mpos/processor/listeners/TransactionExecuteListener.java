package io.mpos.processor.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Processor callback of an execute request.
 */
public interface TransactionExecuteListener {
    /**
     * Both outcomes hand back the transaction, so it can be inspected after a failure.
     */
    void success(Transaction transaction);

    void failure(Transaction transaction, MposError error);
}
