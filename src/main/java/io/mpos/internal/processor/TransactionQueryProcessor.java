/*
 * Looking up one finished transaction and sending a customer receipt each pass through a chain of
 * forwarding methods. lookupTransactionWithTransactionIdentifier calls lookupTransaction, which
 * calls lookup; sendCustomerReceipt calls sendCustomerReceiptForTransaction, which calls
 * requestResult. The last link of each chain throws UnsupportedOperationException, so a subclass
 * must override one of the links, and overriding an earlier link bypasses the ones after it.
 * Listing transactions has no chain: queryTransactions is abstract.
 */
package io.mpos.internal.processor;

import io.mpos.processor.listeners.StringResultListener;
import io.mpos.processor.listeners.TransactionListListener;
import io.mpos.processor.listeners.TransactionLookupListener;
import io.mpos.provider.Provider;
import io.mpos.transactionprovider.FilterParameters;

/**
 * Base of the processors that look up and list finished transactions. Caller-side names hand over
 * to the live processor's names, and those to the mock's.
 */
public abstract class TransactionQueryProcessor {

    /**
     * Set once by the constructor and shared with subclasses.
     */
    protected final Provider provider;

    public TransactionQueryProcessor(Provider provider) {
        this.provider = provider;
    }

    public void lookupTransactionWithTransactionIdentifier(String transactionIdentifier, TransactionLookupListener listener) {
        lookupTransaction(transactionIdentifier, listener);
    }

    public void lookupTransaction(String transactionIdentifier, TransactionLookupListener listener) {
        lookup(transactionIdentifier, listener);
    }

    /**
     * Reached only when neither earlier lookup link is overridden.
     */
    public void lookup(String transactionIdentifier, TransactionLookupListener listener) {
        throw new UnsupportedOperationException("lookup");
    }

    public abstract void queryTransactions(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, TransactionListListener listener);

    public void sendCustomerReceipt(String transactionIdentifier, String emailAddress, String locale, StringResultListener listener) {
        sendCustomerReceiptForTransaction(transactionIdentifier, emailAddress, locale, listener);
    }

    public void sendCustomerReceiptForTransaction(String transactionIdentifier, String emailAddress, String locale, StringResultListener listener) {
        requestResult(transactionIdentifier, emailAddress, locale, listener);
    }

    /**
     * Reached only when neither earlier receipt link is overridden.
     */
    public void requestResult(String transactionIdentifier, String emailAddress, String locale, StringResultListener listener) {
        throw new UnsupportedOperationException("requestResult");
    }
}
