package io.mpos.processor.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Processor callback of a registration request.
 */
public interface TransactionRegistrationListener {
    void success(Transaction transaction, String loggingUrl);

    /**
     * A failure carries no transaction, and loggingUrl comes only with success.
     */
    void failure(MposError error);
}
