package io.mpos.processor.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * Callback Interface that is called when transactions are loaded.
 */
public interface TransactionListListener {

    /**
     * This callback is called upon successful loading of transactions.
     *
     * @param filterParameters the filter parameters that were applied to this call
     * @param latestFirst a boolean indicating the order of the transactions in the returned list: true, when the first element in the list is the latest transaction, false if first transaction is the oldest
     * @param limit the limit (number of retrieved {@link Transaction} elements) of the list
     * @param offset the offset of the retrieved {@link Transaction} list
     * @param transactions a java.util.List of {@link Transaction} elements found which match the specified filter parameters
     */
    void success(FilterParameters filterParameters, boolean latestFirst, int limit, int offset, List<Transaction> transactions);

    /**
     * This callback is called when transaction loading fails.
     *
     * @param filterParameters the filter parameters that were applied to this call
     * @param latestFirst a boolean indicating the order of the transactions in the returned list: true, when the first element in the list is the latest transaction, false if first transaction is the oldest
     * @param limit the limit (number of retrieved {@link Transaction} elements) of the list
     * @param offset the offset of the retrieved {@link Transaction} list
     * @param error the MposError object, describing the error reason.
     */
    void failure(FilterParameters filterParameters, boolean latestFirst, int limit, int offset, MposError error);
}
