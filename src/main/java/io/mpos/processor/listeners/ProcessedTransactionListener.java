package io.mpos.processor.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Callback for operations on already processed transactions.
 */
public interface ProcessedTransactionListener {

    /**
     * If the transaction was processed successfully, this method will be called.
     * @param transaction the {@link Transaction} that was sent and processed on which additional changes are made.
     */
    void success(Transaction transaction);

    /**
     * If an error happened during processing, this method will be called.
     * @param transaction the Transaction that was sent and processed on which additional changes are  made.
     * @param error the {@link MposError} that caused the processing error
     */
    void failure(Transaction transaction, MposError error);
}
