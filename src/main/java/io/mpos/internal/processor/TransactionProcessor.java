package io.mpos.internal.processor;

import io.mpos.processor.listeners.ProcessedTransactionListener;
import io.mpos.processor.listeners.TransactionExecuteListener;
import io.mpos.processor.listeners.TransactionFinalizeListener;
import io.mpos.processor.listeners.TransactionListener2;
import io.mpos.processor.listeners.TransactionLookupListener;
import io.mpos.processor.listeners.TransactionRefundListener;
import io.mpos.processor.listeners.TransactionRegistrationListener;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Base of the transaction processors. The provider and the payment workflows call the first name
 * of each operation; the live processor implements the second one and the mock the third, so each
 * caller-side method hands over to the next name until a subclass answers.
 */
public abstract class TransactionProcessor {

    protected final Provider provider;

    public TransactionProcessor(Provider provider) {
        this.provider = provider;
    }

    public void registerTransaction(TransactionParameters parameters, TransactionRegistrationListener listener) {
        // Each caller-side name hands over to the next one; any name that no subclass answers
        // throws UnsupportedOperationException when called.
        register(parameters, listener);
    }

    public void register(TransactionParameters parameters, TransactionRegistrationListener listener) {
        throw new UnsupportedOperationException("register");
    }

    public void lookupTransactionWithSessionIdentifier(String sessionIdentifier, TransactionLookupListener listener) {
        lookup(sessionIdentifier, listener);
    }

    public void lookup(String sessionIdentifier, TransactionLookupListener listener) {
        throw new UnsupportedOperationException("lookup");
    }

    public void execute(Transaction transaction, TransactionExecuteListener listener) {
        executeTransaction(transaction, listener);
    }

    public void executeTransaction(Transaction transaction, TransactionExecuteListener listener) {
        throw new UnsupportedOperationException("executeTransaction");
    }

    public abstract void finalizeTransaction(Transaction transaction, TransactionFinalizeListener listener);

    /**
     * Closes a transaction that ended without approval (abort, error). The live processor has no
     * own call for this and voids the transaction.
     */
    public void process(Transaction transaction, ProcessedTransactionListener listener) {
        // process and voidTransaction call each other, so a subclass has to override at least one
        // of them for the call to return.
        voidTransaction(transaction, listener);
    }

    /**
     * The mock has no void of its own and closes the transaction through process.
     */
    public void voidTransaction(Transaction transaction, ProcessedTransactionListener listener) {
        // abortTransaction also ends up here through process, so whichever of the two a subclass
        // overrides handles aborts too.
        process(transaction, listener);
    }

    /**
     * Aborts a transaction that never reached an accessory.
     */
    public void abortTransaction(Transaction transaction, ProcessedTransactionListener listener) {
        process(transaction, listener);
    }

    public void captureTransaction(TransactionParameters parameters, TransactionListener2 listener) {
        // Chain: captureTransaction, then capture.
        capture(parameters, listener);
    }

    public void capture(TransactionParameters parameters, TransactionListener2 listener) {
        throw new UnsupportedOperationException("capture");
    }

    public void refundTransaction(TransactionParameters parameters, TransactionRefundListener listener) {
        // Chain: refundTransaction, then refundTransactionV21, then refund.
        refundTransactionV21(parameters, listener);
    }

    public void refundTransactionV21(TransactionParameters parameters, TransactionRefundListener listener) {
        refund(parameters, listener);
    }

    public void refund(TransactionParameters parameters, TransactionRefundListener listener) {
        throw new UnsupportedOperationException("refund");
    }

    public void refundTransactionWithoutCard(TransactionParameters parameters, TransactionRefundListener listener) {
        // Refunds without a card take their own chain: refundTransactionWithoutCard, then
        // refundTransactionV2, then refundAfterClearing.
        refundTransactionV2(parameters, listener);
    }

    public void refundTransactionV2(TransactionParameters parameters, TransactionRefundListener listener) {
        refundAfterClearing(parameters, listener);
    }

    public void refundAfterClearing(TransactionParameters parameters, TransactionRefundListener listener) {
        throw new UnsupportedOperationException("refundAfterClearing");
    }

    /**
     * Hands the profiler's measurements to the backend (sendMetrics); the mock keeps none.
     */
    public void persist(GenericOperationSuccessFailureListener<TransactionProcessor, Void> listener) {
        sendMetrics(listener);
    }

    public void sendMetrics(GenericOperationSuccessFailureListener<TransactionProcessor, Void> listener) {
        // By default this reports success at once with no result, so callers never wait on a
        // processor that sends nothing.
        listener.onOperationSuccess(this, null);
    }

    public void initialize(GenericOperationSuccessFailureListener<TransactionProcessor, Void> listener) {
        // Initialization needs no setup by default and succeeds at once, on the calling thread.
        listener.onOperationSuccess(this, null);
    }
}
