/*
 * Refunds an earlier payment through the shared provider without any accessory or customer
 * interaction. start resets and begins a profiler measurement, registers the refund listener, then
 * asks the provider to refund the parameters. The listener picks out callbacks for this refund and
 * calls complete, which ends the measurement, completes the state holder and unregisters the
 * listener. State changes reach the process listener through a TransactionProcessStateHolder. The
 * process cannot be aborted, and each continueWith method throws.
 */
package io.mpos.process;

import android.graphics.Bitmap;

import io.mpos.process.state.TransactionProcessStateHolder;
import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * A transaction process to refund a payment. This requires a completed payment that needs to be
 * supplied using a {@link TransactionParameters} object containing the identifier of the previous payment.
 */
public class RefundTransactionProcess implements StartableTransactionProcess {
    private Transaction transaction;
    /**
     * Profiler singleton; start resets it for the transaction-provider trigger source, and
     * complete persists it.
     */
    private Profiler profiler = Profiler.getInstance();
    private Provider provider = MposHelper.getSharedProvider();

    /**
     * Created with the object, before the constructor assigns parameters and transactionProcess;
     * the callbacks read those fields only when invoked, which is after start has registered the
     * listener.
     */
    private RefundTransactionListener refundListener = new RefundTransactionListener() {
        @Override
        public void onRefundTransactionApproved(Transaction approvedTransaction) {
            // An approval belongs to this process when the referenced transaction identifier
            // equals the approved transaction's identifier; other approvals are ignored.
            if (parameters.getReferencedTransactionIdentifier().equals(approvedTransaction.getIdentifier())) {
                // Stored before complete, so its status goes into the profiler message and
                // getTransaction returns it.
                transaction = approvedTransaction;
                transactionProcess.setTransaction(transaction);
                transactionProcess.setStateLocalized(TransactionProcessDetailsState.APPROVED, TransactionProcessDetailsStateDetails.APPROVED);

                complete();
            }
        }

        @Override
        public void onRefundTransactionDeclined(Transaction declinedTransaction) {

        }

        @Override
        public void onRefundTransactionFailure(TransactionParameters refundParameters, MposError error, Transaction failedTransaction) {
            // Failures are matched by equality of the parameters object, not by identifier;
            // transaction stays null on this path, so complete records the measurement as
            // completed without a transaction.
            if (parameters.equals(refundParameters)) {
                transactionProcess.fail(error);

                complete();
            }
        }
    };

    private TransactionParameters parameters;
    private TransactionProcessStateHolder transactionProcess;

    /**
     * Creates a new transaction process. To start the process, refer to {@link #start()}
     *
     * @param parameters      the parameters including the referenced transaction id
     * @param processListener the listener to get notified
     */
    public RefundTransactionProcess(TransactionParameters parameters, BasicTransactionProcessListener processListener) {
        this.parameters = parameters;

        // A null parameters object throws NullPointerException here; a missing referenced
        // identifier throws IllegalArgumentException before the provider is checked.
        if (this.parameters.getReferencedTransactionIdentifier() == null) {
            throw new IllegalArgumentException("Refund transaction process requires TransactionParameters with a referenced transaction.");
        }

        if (provider == null) {
            throw new IllegalStateException("No provider to work with. You have to create a TransactionProvider first.");
        }

        EventDispatcher eventDispatcher = ((DefaultProvider) provider).getPlatformToolkit().getEventDispatcher();
        // The state holder reports to processListener through the provider's event dispatcher; the
        // cast throws ClassCastException unless the shared provider is a DefaultProvider.
        transactionProcess = new TransactionProcessStateHolder("CaptureTransactionProcess", this, eventDispatcher, processListener);
        transactionProcess.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZED);
    }

    private void startRefund() {
        // PROCESSING is reported before the request is sent.
        transactionProcess.updateStateDetails(TransactionProcessDetailsStateDetails.PROCESSING);
        provider.refundTransaction(parameters);
    }

    private void unregisterRefundListener() {
        provider.removeTransactionRefundListener(refundListener);
    }

    /**
     * Runs once per matched callback. It closes the measurement opened in start, noting the
     * transaction status or its absence, then completes the state holder and removes the listener,
     * so later refund callbacks are not handled.
     */
    protected void complete() {
        if (transaction != null) {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "completed transaction with result " + transaction.getStatus());
        } else {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "completed without transaction");
        }
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        transactionProcess.complete();
        unregisterRefundListener();
    }

    @Override
    public boolean canBeAborted() {
        // A refund cannot be aborted; requestAbort likewise always returns false.
        return false;
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean verified) {
        // The refund flow has no interaction steps, so each continueWith method throws
        // MposRuntimeException with PARAMETER_INVALID.
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerIdentityVerified() should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignature(Bitmap bitmap, boolean printAndKeep) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignature(byte[] signature, boolean printAndKeep) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignatureOnReceipt() should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithSelectedApplication() should not be called in RefundTransactionProcess.");
    }

    /**
     * The accessory is not used in this transaction process. This method will always return {@code null}.
     *
     * @return the accessory
     */
    @Override
    public Accessory getAccessory() {
        return null;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return transactionProcess.getDetails();
    }

    /**
     * Returns the transaction if available.
     *
     * @return the transaction
     */
    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public boolean requestAbort() {
        return false;
    }

    @Override
    public void removeTransactionProcessListener() {
        // The cast gives the null argument the listener type, so overload resolution picks the
        // setListener that takes a TransactionProcessListener.
        transactionProcess.setListener((TransactionProcessListener) null);
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        // Replaces on the state holder the listener passed to the constructor.
        transactionProcess.setListener(listener);
    }

    /**
     * Starts the process. Any result will be reported with the listener set in the constructor.
     */
    @Override
    public void start() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund using process RefundTransactionProcess");

        // The listener is registered before the refund request, so a result delivered during
        // refundTransaction is still handled.
        provider.addTransactionRefundListener(refundListener);
        startRefund();
    }
}
