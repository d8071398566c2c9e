/*
 * Reports the result of looking up a transaction by session identifier to its listener, echoing
 * the identifier in both callbacks.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.transactions.Transaction;

public class TransactionLookupWithSessionIdentifierInternalEvent extends DispatchableEvent<TransactionLookupWithSessionIdentifierListener> {

    Transaction mTransaction;
    MposError mError;

    String mLookupIdentifier;

    public TransactionLookupWithSessionIdentifierInternalEvent(String lookupIdentifier, Transaction transaction) {
        mLookupIdentifier = lookupIdentifier;
        mTransaction = transaction;
        mError = null;
    }

    /**
     * Although this form also takes a transaction, a non-null error sends dispatch to the failure
     * callback, which drops the transaction. With a null error it behaves exactly like the success
     * constructor.
     */
    public TransactionLookupWithSessionIdentifierInternalEvent(String lookupIdentifier, Transaction transaction, MposError error) {
        mLookupIdentifier = lookupIdentifier;
        mTransaction = transaction;
        mError = error;
    }

    @Override
    public void dispatch(TransactionLookupWithSessionIdentifierListener listener) {
        // Only the error decides the outcome, so a success may deliver a null transaction if one
        // was passed.
        if (mError == null) {
            listener.onTransactionLookupWithSessionIdentifierSuccess(mLookupIdentifier, mTransaction);
        } else {
            listener.onTransactionLookupWithSessionIdentifierFailure(mLookupIdentifier, mError);
        }
    }
}
