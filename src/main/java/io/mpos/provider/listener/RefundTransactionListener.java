/*
 * A declined refund is reported separately from a failed one. Only a failure carries the request
 * parameters and an MposError beside the Transaction.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Result of a refund.
 */
public interface RefundTransactionListener extends MposListener {
    void onRefundTransactionApproved(Transaction transaction);

    void onRefundTransactionDeclined(Transaction transaction);

    void onRefundTransactionFailure(TransactionParameters transactionParameters, MposError error, Transaction transaction);
}
