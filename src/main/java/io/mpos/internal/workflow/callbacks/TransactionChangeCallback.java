/*
 * Callback a step calls when the transaction it works on is replaced by another one.
 */
package io.mpos.internal.workflow.callbacks;

import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Step callback.
 */
public interface TransactionChangeCallback {
    void onTransactionChanged(DefaultTransaction fromTransaction, DefaultTransaction toTransaction);
}
