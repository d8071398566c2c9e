/*
 * Both outcomes repeat every argument of the query (filter, receipt flag, offset and limit), so a
 * listener can match a result to its request; success adds the list of transactions.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;
import java.util.List;

/**
 * Result of a transaction list query.
 */
public interface QueryTransactionsListener extends MposListener {
    void onQueryTransactionsSuccess(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, List<Transaction> transactions);

    void onQueryTransactionsFailure(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, MposError error);
}
