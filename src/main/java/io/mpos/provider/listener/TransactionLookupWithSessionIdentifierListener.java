package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Result of looking up a transaction by its session identifier.
 */
public interface TransactionLookupWithSessionIdentifierListener extends MposListener {
    /**
     * Keyed by the session identifier, which differs from the transaction identifier used by the
     * other lookup.
     */
    void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction transaction);

    void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError error);
}
