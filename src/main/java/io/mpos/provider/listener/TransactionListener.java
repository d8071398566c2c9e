/*
 * Listener for a running transaction. The final outcomes are approved, declined, aborted and
 * failure. Abort success and abort failure answer a request to abort. An action-required event
 * asks the integrator to act, with the given support object.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * Outcome and required actions of a running transaction.
 */
public interface TransactionListener extends MposListener {
    void onTransactionApproved(Transaction transaction);

    void onTransactionDeclined(Transaction transaction);

    void onTransactionAborted(Transaction transaction);

    void onTransactionFailure(Transaction transaction, MposError error);

    void onTransactionAbortSuccess(Transaction transaction);

    void onTransactionAbortFailure(Transaction transaction, MposError error);

    void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport actionSupport);
}
