package io.mpos.transactionprovider;

import io.mpos.transactions.Transaction;

/**
 * Adds a registration callback to the full process listener; startTransaction with
 * TransactionParameters requires this type.
 */
public interface TransactionProcessWithRegistrationListener extends TransactionProcessListener {

    /**
     * Indicates that your instructions were successfully processed at the servers.
     * <p></p>This can be useful as some devices introduce slight delays; you can use this callback to remove busy state at your UI.
     *
     * @param transactionProcess The transaction process triggering the status change
     * @param transaction The transaction that has been registered at the server. This object is immutable as a result of a server-based operation; it is legal to use this object awaiting it to be replaced through an {@link #onStatusChanged(TransactionProcess, Transaction, TransactionProcessDetails)} callback.
     */
    void onRegistered(TransactionProcess transactionProcess, Transaction transaction);
}
