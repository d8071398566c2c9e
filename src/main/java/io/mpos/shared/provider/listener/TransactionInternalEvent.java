/*
 * Carries one step of a transaction's progress to a TransactionListener: an action request, an
 * abort result, an approval, a decline, an abort notice or a general failure. The constructors
 * chain so the transaction is set first, then the state, then the action or error data. dispatch
 * tests the state first and the error flag second. The same error therefore becomes an abort
 * failure under ABORT, but a transaction failure when no state is set.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

@SuppressWarnings("WeakerAccess")
public final class TransactionInternalEvent extends DispatchableEvent<TransactionListener> {

    public enum TransactionState {
        ACTION_REQUIRED,
        ABORT,
        ABORTED,
        APPROVED,
        DECLINED
    }

    TransactionState mState;
    Transaction mTransaction;
    MposError mError;
    /**
     * Set to true by both error constructors even when the error passed is null. dispatch tests
     * this flag, never mError.
     */
    boolean mIsError;
    TransactionAction mAction;
    TransactionActionSupport mSupportData;

    public TransactionInternalEvent(Transaction transaction) {
        mTransaction = transaction;
    }

    public TransactionInternalEvent(TransactionState state, Transaction transaction) {
        this(transaction);
        mState = state;
    }

    public TransactionInternalEvent(TransactionState state, Transaction transaction, TransactionAction action, TransactionActionSupport support) {
        this(state, transaction);
        mAction = action;
        mSupportData = support;
    }

    public TransactionInternalEvent(TransactionState state, Transaction transaction, MposError error) {
        this(state, transaction);
        mError = error;
        mIsError = true;
    }

    public TransactionInternalEvent(Transaction transaction, MposError error) {
        this(transaction);
        mError = error;
        mIsError = true;
    }


    @Override
    public void dispatch(TransactionListener listener) {
        // With no state and no error, as after the transaction-only constructor, dispatch calls
        // nothing at all.
        if (mState == null) {
            if (mIsError) {
                listener.onTransactionFailure(mTransaction, mError);
            }
        } else if(mState == TransactionState.ACTION_REQUIRED) {
            // Action and support data stay null unless the four-argument constructor was used.
            listener.onTransactionActionRequired(mTransaction, mAction, mSupportData);
        } else if (mState == TransactionState.ABORT) {
            if (mIsError) {
                listener.onTransactionAbortFailure(mTransaction, mError);
            } else {
                listener.onTransactionAbortSuccess(mTransaction);
            }
        } else if (mState == TransactionState.APPROVED) {
            // For APPROVED, DECLINED and ABORTED, any error set by a constructor is not passed on.
            listener.onTransactionApproved(mTransaction);
        } else if (mState == TransactionState.DECLINED) {
            listener.onTransactionDeclined(mTransaction);
        } else if (mState == TransactionState.ABORTED) {
            listener.onTransactionAborted(mTransaction);
        }
    }

}
