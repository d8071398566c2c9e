/*
 * Carries the result of capturing a transaction, along with the transaction parameters it was
 * requested with, and hands it to a CaptureTransactionListener.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class CaptureTransactionInternalEvent extends DispatchableEvent<CaptureTransactionListener>{
    TransactionParameters mTransactionParameters;
    MposError mError;
    Transaction mTransaction;

    /**
     * Failure form: mTransaction stays null, and passing a null error here makes dispatch report
     * approval with a null transaction.
     */
    public CaptureTransactionInternalEvent(TransactionParameters transactionParameters, MposError error) {
        mTransactionParameters = transactionParameters;
        mError = error;
    }

    public CaptureTransactionInternalEvent(TransactionParameters parameters, Transaction transaction) {
        mTransactionParameters = parameters;
        mTransaction = transaction;
        mError = null;
    }

    @Override
    public void dispatch(CaptureTransactionListener callback) {
        // Only a null error leads to approval; the parameters are passed to both callbacks.
        if (mError == null) {
            callback.onCaptureTransactionApproved(mTransactionParameters, mTransaction);
        } else {
            callback.onCaptureTransactionFailure(mTransactionParameters, mError);
        }
    }
}
