/*
 * Carries the result of a transaction query to a QueryTransactionsListener. The result is either a
 * list of transactions or an error, and it travels with the filter, receipt flag, offset and limit
 * that produced it. Only a null or non-null error decides which callback fires.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

public class QueryTransactionsInternalEvent extends DispatchableEvent<QueryTransactionsListener> {

    List<Transaction> mTransactions;
    MposError mError;
    FilterParameters mFilterParameters;
    boolean mIncludeReceipts;
    int mOffset;
    int mLimit;

    /**
     * Failure form. The transaction list stays null, but a null error here would still dispatch as
     * success with that null list.
     */
    public QueryTransactionsInternalEvent(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, MposError error) {
        mFilterParameters = filterParameters;
        mIncludeReceipts = includeReceipts;
        mOffset = offset;
        mLimit = limit;

        mTransactions = null;
        mError = error;
    }

    public QueryTransactionsInternalEvent(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, List<Transaction> transactions) {
        mFilterParameters = filterParameters;
        mIncludeReceipts = includeReceipts;
        mOffset = offset;
        mLimit = limit;

        mTransactions = transactions;
        mError = null;
    }

    @Override
    public void dispatch(QueryTransactionsListener listener) {
        // The error alone picks the branch, so the list is never inspected; an empty list is still
        // a success.
        if (mError == null) {
            listener.onQueryTransactionsSuccess(mFilterParameters, mIncludeReceipts, mOffset, mLimit, mTransactions);
        } else {
            listener.onQueryTransactionsFailure(mFilterParameters, mIncludeReceipts, mOffset, mLimit, mError);
        }
    }
}
