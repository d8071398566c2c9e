/*
 * Callback of TransactionModule.lookupTransaction with the identifier asked for, the transaction
 * and an error.
 */
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Result of a transaction lookup.
 */
public interface LookupTransactionListener {
    void onCompleted(String transactionIdentifier, Transaction transaction, MposError error);
}
