/*
 * Callback of TransactionModule.queryTransactions; its parameters mirror that call's filter,
 * receipt flag, offset and limit, plus transactions and error.
 */
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import java.util.List;

/**
 * Result of a transaction list query.
 */
public interface QueryTransactionsListener {
    void onCompleted(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, List<Transaction> transactions, MposError error);
}
