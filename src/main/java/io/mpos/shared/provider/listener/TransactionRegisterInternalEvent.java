/*
 * Delivers the outcome of registering a transaction to a TransactionRegisterListener. The error
 * constructor yields a failure and the transaction constructor a success.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.transactions.Transaction;

public class TransactionRegisterInternalEvent extends DispatchableEvent<TransactionRegisterListener> {

    Transaction mTransaction;
    MposError mError;
    boolean mIsError;

    public TransactionRegisterInternalEvent(MposError error) {
        mError = error;
        mIsError = true;
    }

    public TransactionRegisterInternalEvent(Transaction transaction) {
        mTransaction = transaction;
    }

    @Override
    public void dispatch(TransactionRegisterListener listener) {
        // The flag, not the error value, chooses the branch. An event built from an error reports
        // failure even if that error is null.
        if (mIsError) {
            listener.onTransactionRegisterFailure(mError);
        } else {
            listener.onTransactionRegisterSuccess(mTransaction);
        }
    }
}
