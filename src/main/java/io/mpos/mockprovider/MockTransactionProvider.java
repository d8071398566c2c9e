/*
 * Simulates the gateway side of a transaction's lifecycle (initialize, register, execute, finalize
 * or process, capture, refund, refund after clearing, and lookup) with no network calls. Every
 * method runs on a background task, sleeps for a delay taken from the current mock configuration,
 * and then answers its listener from that thread. Most methods choose between failure and success
 * by comparing the configured gateway behavior with the error case for their own step. On success
 * they build or change a DefaultTransaction: its status, capture flag, refund details and
 * receipts. Register, refund and refund after clearing also push a new whitelist and processing
 * options container into the provider's resource handler, while lookup pushes only the options
 * container.
 */
package io.mpos.mockprovider;

import bolts.Task;

import io.mpos.internal.processor.TransactionProcessor;
import io.mpos.errors.ErrorType;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.mock.provider.FeatureSetFactory;
import io.mpos.mock.provider.ReceiptFactory;
import io.mpos.mock.provider.TransactionFactory;
import io.mpos.mock.provider.WhitelistFactory;
import io.mpos.processor.listeners.ProcessedTransactionListener;
import io.mpos.processor.listeners.TransactionExecuteListener;
import io.mpos.processor.listeners.TransactionFinalizeListener;
import io.mpos.processor.listeners.TransactionListener2;
import io.mpos.processor.listeners.TransactionLookupListener;
import io.mpos.processor.listeners.TransactionRefundListener;
import io.mpos.processor.listeners.TransactionRegistrationListener;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultProcessingDetails;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Collections;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.Callable;

public class MockTransactionProvider extends TransactionProcessor {

    /**
     * Creates mock transactions from transaction parameters; its two extra arguments take
     * identifiers that some callers pass in.
     */
    private TransactionFactory transactionFactory;

    private ReceiptFactory receiptFactory;

    /**
     * Supplies the whitelist that register and the refund paths push into the resource handler.
     */
    private WhitelistFactory whitelistFactory;

    /**
     * Supplies a new processing options container each time the resource handler is updated.
     */
    private FeatureSetFactory processingOptionsFactory;

    public MockTransactionProvider(Provider provider) {
        super(provider);
        this.transactionFactory = new TransactionFactory(provider.getPaymentDetailsFactory());
        this.receiptFactory = new ReceiptFactory();
        this.whitelistFactory = new WhitelistFactory(provider);
        this.processingOptionsFactory = new FeatureSetFactory();
    }

    /**
     * Unlike the list provider, receipts here are built from the whole transaction. Callers
     * therefore add them last, after status and refund details are set, so the receipts reflect
     * the final state.
     */
    private void addReceipts(DefaultTransaction transaction) {
        transaction.setCustomerReceipt(this.receiptFactory.customerReceipt(transaction));
        transaction.setMerchantReceipt(this.receiptFactory.merchantReceipt(transaction));
    }

    @Override
    public void initialize(final GenericOperationSuccessFailureListener<TransactionProcessor, Void> listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.onOperationSuccess(MockTransactionProvider.this, null);
                return null;
            }
        });
    }

    @Override
    public void execute(final Transaction transaction, final TransactionExecuteListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // The cast requires the caller to pass a DefaultTransaction; anything else throws
                // inside the task and no listener method runs.
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;

                MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Only ERROR_DURING_EXECUTE fails here; other error behaviors for later steps
                // still let execute succeed.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                    listener.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                } else {
                    // authorisation response code handed back in the ARPC data
                    String ascii = "00";
                    // The REQUIRE_IDENTIFICATION option swaps the response code from "00" to "08".
                    if (configuration.getGatewayOptions().contains(MockConfiguration.GatewayOptions.REQUIRE_IDENTIFICATION)) {
                        ascii = "08";
                    }
                    // APPROVE sets the status to PENDING, not APPROVED; finalizeTransaction later
                    // moves it to APPROVED. Only this branch writes ARPC data, and it needs the
                    // payment details to be DefaultPaymentDetails.
                    if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE) {
                        defaultTransaction.setStatus(TransactionStatus.PENDING);
                        new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(ascii))});
                    } else if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                        defaultTransaction.setStatus(TransactionStatus.DECLINED);
                    }

                    // The processing details are fixed literals, so every executed transaction
                    // carries the same timestamp and processing identifier.
                    DefaultProcessingDetails details = new DefaultProcessingDetails("2013-05-23 13:13:43", "96e433b0-cf74-11e2-8b8b-0800200c9a66");
                    ((DefaultTransaction) transaction).setProcessingDetails(details);
                    listener.success(transaction);
                }
                return null;
            }
        });
    }

    @Override
    public void finalizeTransaction(final Transaction transaction, final TransactionFinalizeListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                // ERROR_DURING_FINALIZE_OR_VOID marks the transaction ERROR before failure is
                // reported, so the listener sees the failed status on the object.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    defaultTransaction.setStatus(TransactionStatus.ERROR);
                    listener.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                } else {
                    defaultTransaction.setStatus(TransactionStatus.APPROVED);
                    // The transaction counts as captured only if it was set to auto-capture;
                    // otherwise it stays approved but uncaptured.
                    defaultTransaction.setCaptured(defaultTransaction.isAutoCapture());

                    DefaultRefundDetails refundDetails = new DefaultRefundDetails();
                    // Finalized transactions are marked refundable in part or in full, by any
                    // card.
                    refundDetails.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.ANY_CARD));
                    refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);
                    defaultTransaction.setRefundDetails(refundDetails);

                    MockTransactionProvider.this.addReceipts(defaultTransaction);
                    listener.success(transaction);
                }
                return null;
            }
        });
    }

    @Override
    public void process(final Transaction transaction, final ProcessedTransactionListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    defaultTransaction.setStatus(TransactionStatus.ERROR);
                    listener.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                } else {
                    defaultTransaction.setCaptured(defaultTransaction.isAutoCapture());
                    MockTransactionProvider.this.addReceipts(defaultTransaction);
                    listener.success(transaction);
                }
                return null;
            }
        });
    }

    /**
     * Unlike the other methods, an interrupted sleep here is reported to the listener as a
     * SERVER_UNAVAILABLE failure instead of being printed.
     */
    @Override
    public void capture(final TransactionParameters transactionParameters, final TransactionListener2 listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
                try {
                    Thread.sleep(configuration.getDelayLong());
                    if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                        listener.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                    } else {
                        // The new transaction takes the referenced identifier and is marked
                        // captured and approved whatever its auto-capture setting.
                        DefaultTransaction transaction = MockTransactionProvider.this.transactionFactory.createTransaction(transactionParameters, null, transactionParameters.getReferencedTransactionIdentifier());
                        transaction.setCaptured(true);
                        transaction.setStatus(TransactionStatus.APPROVED);
                        MockTransactionProvider.this.addReceipts(transaction);
                        listener.success(transaction);
                    }
                } catch (InterruptedException e) {
                    listener.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Interrupted"));
                }
                return null;
            }
        });
    }

    /**
     * Refund has no failure path: DECLINE yields a DECLINED transaction and every other behavior
     * an APPROVED one, both reported through success.
     */
    @Override
    public void refund(final TransactionParameters transactionParameters, final TransactionRefundListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The refund answers for the referenced transaction, under its identifier, as
                // capture does.
                DefaultTransaction transaction = MockTransactionProvider.this.transactionFactory.createTransaction(transactionParameters, null, transactionParameters.getReferencedTransactionIdentifier());
                // The referenced identifier is also stored as the reference on the transaction,
                // not only passed to the factory.
                transaction.setReferencedTransactionIdentifier(transactionParameters.getReferencedTransactionIdentifier());

                ((DefaultProvider) provider).getResourceHandler().updateWhitelist(whitelistFactory.whitelistAccessories(configuration.getWhitelistBehavior()));
                ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createFeatureSet();
                ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(processingOptionsContainer);

                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    transaction.setStatus(TransactionStatus.DECLINED);
                } else {
                    transaction.setStatus(TransactionStatus.APPROVED);
                }

                // Receipts are added after the status is set, so declined refunds get receipts
                // built from the DECLINED state.
                MockTransactionProvider.this.addReceipts(transaction);
                listener.success(transaction);
                return null;
            }
        });
    }

    @Override
    public void register(final TransactionParameters transactionParameters, final TransactionRegistrationListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // The cast requires the current configuration to be a DefaultMockConfiguration.
                // applyAmount writes the requested amount into that shared configuration before
                // the delay, whatever the outcome.
                DefaultMockConfiguration configuration = (DefaultMockConfiguration) DefaultMockConfiguration.getCurrent();
                configuration.applyAmount(transactionParameters.getAmount());
                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Only ERROR_DURING_REGISTER fails; every other behavior registers the
                // transaction.
                if (configuration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_REGISTER)) {
                    listener.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_REGISTER"));
                } else {
                    // The factory gets no identifiers here, and the listener's second argument is
                    // null.
                    DefaultTransaction transaction = MockTransactionProvider.this.transactionFactory.createTransaction(transactionParameters, null, null);

                    ((DefaultProvider) provider).getResourceHandler().updateWhitelist(whitelistFactory.whitelistAccessories(configuration.getWhitelistBehavior()));
                    ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createFeatureSet();
                    ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(processingOptionsContainer);
                    listener.success(transaction, null);
                }
                return null;
            }
        });

    }

    @Override
    public void lookup(final String transactionIdentifier, final TransactionLookupListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
                ((DefaultMockConfiguration) configuration).applyAmount(DefaultMockConfiguration.AMOUNT_12_34);
                TransactionParameters transactionParameters = new TransactionParameters.Builder().charge(DefaultMockConfiguration.AMOUNT_12_34, Currency.EUR).subject("mock subject").customIdentifier("mockcustomIdentifier").build();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Only ERROR_DURING_LOOKUP fails; the transaction is otherwise built with the
                // fixed amount, EUR, and a fixed custom identifier.
                if (configuration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP)) {
                    listener.failure(transactionIdentifier, new DefaultMposError(ErrorType.SERVER_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                } else {
                    DefaultTransaction transaction = MockTransactionProvider.this.transactionFactory.createTransaction(transactionParameters, transactionIdentifier, null);

                    // Lookup refreshes only the processing options, not the whitelist.
                    ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createFeatureSet();
                    ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(processingOptionsContainer);

                    listener.success(transactionIdentifier, transaction, null);
                }
                return null;
            }
        });
    }

    @Override
    public void refundAfterClearing(final TransactionParameters transactionParameters, final TransactionRefundListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Unlike refund, DECLINE here is reported as a TRANSACTION_DECLINED failure, and
                // no transaction is returned.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    listener.failure(new DefaultMposError(ErrorType.TRANSACTION_DECLINED, "Refund was declined"));
                } else {
                    DefaultTransaction transaction = MockTransactionProvider.this.transactionFactory.createTransaction(transactionParameters, null, null);
                    // The factory is given no identifier; the original transaction's identifier is
                    // set afterwards to the referenced one.
                    transaction.setIdentifier(transactionParameters.getReferencedTransactionIdentifier());

                    ((DefaultProvider) provider).getResourceHandler().updateWhitelist(whitelistFactory.whitelistAccessories(configuration.getWhitelistBehavior()));
                    ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createFeatureSet();
                    ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(processingOptionsContainer);
                    transaction.setStatus(TransactionStatus.APPROVED);

                    // The refund record copies the original's amount and currency and gets a
                    // random UUID identifier, so each call produces a different one.
                    DefaultRefundTransaction refundTransaction = new DefaultRefundTransaction();
                    refundTransaction.setStatus(TransactionStatus.APPROVED);
                    refundTransaction.setAmount(transaction.getAmount());
                    refundTransaction.setCurrency(transaction.getCurrency());
                    refundTransaction.setCode(RefundTransactionCode.REFUND_AFTER_CLEARING);
                    refundTransaction.setType(TransactionType.REFUND);
                    refundTransaction.setIdentifier(UUID.randomUUID().toString());

                    DefaultRefundDetails refundDetails = new DefaultRefundDetails();
                    refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDED);
                    // After a refund after clearing, the original transaction is marked REFUNDED
                    // with an empty set of refund processes.
                    refundDetails.setRefundDetailsProcesses(EnumSet.<RefundDetailsProcess>noneOf(RefundDetailsProcess.class));
                    // singletonList gives a one-element list that can't be modified.
                    refundDetails.setRefundTransactions(Collections.singletonList(refundTransaction));
                    transaction.setRefundDetails(refundDetails);

                    // Receipts are added after the refund details are attached, so they are built
                    // from the fully refunded transaction.
                    MockTransactionProvider.this.addReceipts(transaction);
                    listener.success(transaction);
                }
                return null;
            }
        });
    }
}
