/*
 * Delivers a refund outcome to a RefundTransactionListener. The state picks one of three
 * callbacks: approved, declined or failed. Approved and declined carry only the transaction, while
 * a failure also carries the refund parameters and the error.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class RefundTransactionInternalEvent extends DispatchableEvent<RefundTransactionListener> {

    public enum TransactionState {
        APPROVED,
        DECLINED,
        FAILED
    }

    TransactionState mState;
    Transaction mTransaction;
    MposError mError;
    TransactionParameters mTransactionParameters;

    /**
     * Leaves parameters and error null, so it suits APPROVED and DECLINED; those callbacks never
     * read them.
     */
    public RefundTransactionInternalEvent(TransactionState state, Transaction transaction) {
        this(state, transaction, null, null);
    }

    /**
     * The state is fixed to FAILED, so an event built this way always reaches
     * onRefundTransactionFailure.
     */
    public RefundTransactionInternalEvent(TransactionParameters transactionParameters, MposError error, Transaction transaction) {
        this(TransactionState.FAILED, transaction, transactionParameters, error);
    }

    private RefundTransactionInternalEvent(TransactionState state, Transaction transaction, TransactionParameters transactionParameters, MposError error) {
        mState = state;
        mTransaction = transaction;
        mTransactionParameters = transactionParameters;
        mError = error;
    }

    @Override
    public void dispatch(RefundTransactionListener listener) {
        // mState must be non-null, because switching on a null enum throws NullPointerException.
        switch (mState) {
            case APPROVED:
                listener.onRefundTransactionApproved(mTransaction);
                break;
            case DECLINED:
                listener.onRefundTransactionDeclined(mTransaction);
                break;
            case FAILED:
                listener.onRefundTransactionFailure(mTransactionParameters, mError, mTransaction);
                break;
        }
    }

}
