/*
 * Reports the result of looking up a transaction by transaction identifier to its listener, with
 * the identifier handed back in success and failure alike.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.transactions.Transaction;

public class TransactionLookupWithTransactionIdentifierInternalEvent extends DispatchableEvent<TransactionLookupWithTransactionIdentifierListener> {

    Transaction mTransaction;
    MposError mError;

    String mLookupIdentifier;

    public TransactionLookupWithTransactionIdentifierInternalEvent(String lookupIdentifier, Transaction transaction) {
        mLookupIdentifier = lookupIdentifier;
        mTransaction = transaction;
        mError = null;
    }

    /**
     * A non-null error always wins in dispatch, and the transaction given here is then not
     * delivered. A null error turns this into a plain success event.
     */
    public TransactionLookupWithTransactionIdentifierInternalEvent(String lookupIdentifier, Transaction transaction, MposError error) {
        mLookupIdentifier = lookupIdentifier;
        mTransaction = transaction;
        mError = error;
    }

    @Override
    public void dispatch(TransactionLookupWithTransactionIdentifierListener listener) {
        // A success does not check the transaction, so a null one reaches the listener unchanged.
        if (mError == null) {
            listener.onTransactionLookupWithTransactionIdentifierSuccess(mLookupIdentifier, mTransaction);
        } else {
            listener.onTransactionLookupWithTransactionIdentifierFailure(mLookupIdentifier, mError);
        }
    }
}
