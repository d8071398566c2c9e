/*
 * Finalize callback with two sets of names. Implementers write onFinalized and onFinalizeFailed,
 * and callers that call success or failure reach those methods through the defaults.
 */
package io.mpos.processor.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Processor callback of a finalize request.
 */
public interface TransactionFinalizeListener {
    void onFinalized(Transaction transaction);

    void onFinalizeFailed(Transaction transaction, MposError error);

    default void success(Transaction transaction) { onFinalized(transaction); };

    default void failure(Transaction transaction, MposError error) { onFinalizeFailed(transaction, error); };
}
