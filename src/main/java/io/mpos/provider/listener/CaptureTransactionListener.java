/*
 * Capture outcome listener. Both results pass back the TransactionParameters the capture was
 * requested with; an approval adds the resulting Transaction and a failure adds the MposError.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Result of capturing an authorised transaction.
 */
public interface CaptureTransactionListener extends MposListener {
    void onCaptureTransactionApproved(TransactionParameters transactionParameters, Transaction transaction);

    void onCaptureTransactionFailure(TransactionParameters transactionParameters, MposError error);
}
