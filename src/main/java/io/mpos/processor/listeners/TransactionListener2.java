package io.mpos.processor.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Callback for transaction processing; exactly one of success or failure is called per request.
 */
public interface TransactionListener2 {

    /**
     * This callback is called upon successful transaction processing.
     *
     * @param transaction the transaction object, in its state after processing.
     */
    void success(Transaction transaction);

    /**
     * This callback is called when transaction processing fails.
     *
     * @param error the MposError object, describing the error reason.
     */
    void failure(MposError error);

}
