package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Result of looking up a transaction by its identifier.
 */
public interface TransactionLookupWithTransactionIdentifierListener extends MposListener {
    /**
     * Keyed by the transaction identifier. Lookup by session identifier has its own listener.
     */
    void onTransactionLookupWithTransactionIdentifierSuccess(String transactionIdentifier, Transaction transaction);

    void onTransactionLookupWithTransactionIdentifierFailure(String transactionIdentifier, MposError error);
}
