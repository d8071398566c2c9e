/*
 * Answers transaction queries with made-up transactions built by the transaction and receipt
 * factories. Each public method runs on a background task that first sleeps for the configured
 * short delay and then calls its listener from that thread. queryTransactions yields a list of
 * exactly one approved transaction. lookup either fails or returns one approved transaction with
 * receipts, depending on the configured gateway behavior. requestResult echoes its first argument
 * back as the result.
 */
package io.mpos.mockprovider;

import bolts.Task;

import io.mpos.internal.processor.TransactionQueryProcessor;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.mock.provider.ReceiptFactory;
import io.mpos.mock.provider.TransactionFactory;
import io.mpos.processor.listeners.StringResultListener;
import io.mpos.processor.listeners.TransactionListListener;
import io.mpos.processor.listeners.TransactionLookupListener;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MockTransactionListProvider extends TransactionQueryProcessor {

    /**
     * Built from the provider's payment details factory, so mock transactions carry payment
     * details of the provider's kind.
     */
    private TransactionFactory transactionFactory;

    /**
     * Receipts here are built from a transaction identifier alone.
     */
    private ReceiptFactory receiptFactory;

    public MockTransactionListProvider(Provider provider) {
        super(provider);
        this.transactionFactory = new TransactionFactory(provider.getPaymentDetailsFactory());
        this.receiptFactory = new ReceiptFactory();
    }

    /**
     * On interrupt the delay just ends early; the interrupt flag is set again so that later
     * blocking calls on this thread still see it.
     */
    private void simulateDelay() {
        try {
            Thread.sleep(DefaultMockConfiguration.getCurrent().getDelayShort());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Both receipts are keyed only by the transaction's identifier, so they can be added at any
     * point after the transaction exists.
     */
    private void addReceipts(DefaultTransaction transaction) {
        transaction.setCustomerReceipt(this.receiptFactory.customerReceipt(transaction.getIdentifier()));
        transaction.setMerchantReceipt(this.receiptFactory.merchantReceipt(transaction.getIdentifier()));
    }

    /**
     * The result always has one element; skip and take do not shape it and are only passed back to
     * the listener.
     */
    @Override
    public void queryTransactions(final FilterParameters filterParameters, final boolean ignoreDeviceId, final int skip, final int take, final TransactionListListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                simulateDelay();
                List<Transaction> list = new ArrayList<>();
                // The fixed amount is charged in EUR, and the filter's custom identifier is copied
                // in so the single result carries the identifier that was searched for.
                TransactionParameters transactionParameters = new TransactionParameters.Builder().charge(DefaultMockConfiguration.AMOUNT_12_34, Currency.EUR).subject("mock subject").customIdentifier(filterParameters.getCustomIdentifier()).build();
                DefaultTransaction transaction = transactionFactory.createTransaction(transactionParameters, null, null);
                transaction.setStatus(TransactionStatus.APPROVED);
                // Receipts are attached only when ignoreDeviceId is true; otherwise the
                // transaction is returned without them.
                if (ignoreDeviceId) {
                    addReceipts(transaction);
                }
                list.add(transaction);
                listener.success(filterParameters, ignoreDeviceId, skip, take, list);
                return null;
            }
        });
    }

    @Override
    public void lookup(final String transactionIdentifier, final TransactionLookupListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                simulateDelay();
                MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
                ((DefaultMockConfiguration)configuration).applyAmount(DefaultMockConfiguration.AMOUNT_12_34);
                // Only ERROR_DURING_LOOKUP fails; every other behavior returns the approved
                // transaction.
                if (configuration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP)) {
                    listener.failure(transactionIdentifier, new DefaultMposError(ErrorType.SERVER_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                } else {
                    TransactionParameters transactionParameters = new TransactionParameters.Builder().charge(DefaultMockConfiguration.AMOUNT_12_34, Currency.EUR).subject("mock subject").customIdentifier("mockcustomIdentifier").build();
                    // The requested identifier is passed to the factory, and the same identifier
                    // is reported back to the listener.
                    DefaultTransaction transaction = transactionFactory.createTransaction(transactionParameters, null, transactionIdentifier);
                    transaction.setStatus(TransactionStatus.APPROVED);
                    addReceipts(transaction);
                    listener.success(transactionIdentifier, transaction, null);
                }
                return null;
            }
        });
    }

    /**
     * Echoes its first argument as the result string after the delay.
     */
    @Override
    public void requestResult(final String FILTERPARAMETERS, final String transactionIdentifier, final String transactionSecret, final StringResultListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                simulateDelay();
                listener.success(FILTERPARAMETERS);
                return null;
            }
        });
    }
}
