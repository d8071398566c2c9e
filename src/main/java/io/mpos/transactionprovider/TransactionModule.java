/*
 * Each method hands its result to a listener instead of returning it: lookups to
 * LookupTransactionListener, both queries to QueryTransactionsListener, receipt sending to
 * SendReceiptListener.
 */
package io.mpos.transactionprovider;

/**
 * Lookups, queries and receipts of past transactions.
 */
public interface TransactionModule {
    void lookupTransaction(String transactionIdentifier, LookupTransactionListener listener);

    void queryTransactions(FilterParameters filterParameters, QueryTransactionsListener listener);

    void queryTransactions(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, QueryTransactionsListener listener);

    void sendCustomerReceiptForTransaction(String transactionIdentifier, String emailAddress, SendReceiptListener listener);
}
