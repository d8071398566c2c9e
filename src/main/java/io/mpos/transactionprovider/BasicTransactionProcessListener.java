package io.mpos.transactionprovider;

import io.mpos.transactions.Transaction;

/**
 * Listener for notifications regarding an ongoing transaction process that do not include required actions.
 * (e.g., for amending an existing transaction)
 * <p></p>Use {@link TransactionProvider#amendTransaction(io.mpos.transactions.parameters.TransactionParameters, BasicTransactionProcessListener)} to create a {@link TransactionProcess}.
 */
public interface BasicTransactionProcessListener {
    /**
     * Called, when the state of the transaction process changed
     * <p></p>The transaction process is not finished yet. Depending on the returned state, you update the UI accordingly (e.g., by showing a busy state, asking for additional user input, ...).
     *
     * @param transactionProcess The transaction process triggering the status change
     * @param transactionReference A simplified transaction object, representing the current state of the transaction being processed. The contained transaction is yet to be considered incomplete as the process is not finished. Notice that this object may not be available; thus may be {@code null}.
     * @param details Additional details about the current status of the transaction process. Listed states in {@link TransactionProcessDetailsState} or {@link TransactionProcessDetailsStateDetails} may interest the merchant; others are for informational use only.
     */
    void onStatusChanged(TransactionProcess transactionProcess, Transaction transactionReference, TransactionProcessDetails details);

    /**
     * Called, when the transaction process completed
     * <p></p>The transaction process is finished and no longer available. Update your UI accordingly.
     *
     * @param transactionProcess The transaction process triggering the status change
     * @param transaction The completed transaction object. When certain fatal errors in the process occur, such an object might not be available; thus may be {@code null}.
     * @param details Additional details about the current status of the transaction process. Listed states in {@link TransactionProcessDetailsState} or {@link TransactionProcessDetailsStateDetails} may interest the merchant; others are for informational use only.
     */
    void onCompleted(TransactionProcess transactionProcess, Transaction transaction, TransactionProcessDetails details);
}
