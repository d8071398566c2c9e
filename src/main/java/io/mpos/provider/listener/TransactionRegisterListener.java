package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Result of registering a transaction with the backend.
 */
public interface TransactionRegisterListener extends MposListener {
    void onTransactionRegisterSuccess(Transaction transaction);

    /**
     * A failure carries only the error. No transaction is passed back.
     */
    void onTransactionRegisterFailure(MposError error);
}
