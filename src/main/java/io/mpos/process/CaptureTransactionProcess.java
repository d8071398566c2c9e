/*
 * Runs the capture of an earlier, referenced transaction as a process with no accessory and no
 * customer interaction. The constructor checks the parameters and builds a state holder on the
 * shared provider's event dispatcher. start() opens a profiler measurement, registers
 * captureListener and asks the provider to capture. The provider reports back through
 * captureListener, which sets the final state and calls finish(). finish() closes the measurement,
 * completes the state holder and removes the listener. Every customer-step method throws, and the
 * process can never be aborted.
 */
package io.mpos.process;

import android.graphics.Bitmap;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.process.state.TransactionProcessStateHolder;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.CaptureTransactionListener;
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

public class CaptureTransactionProcess implements StartableTransactionProcess {

    /**
     * Identifies this capture; provider callbacks whose parameters are not equal to these are
     * ignored.
     */
    private TransactionParameters transactionParameters;
    private Profiler profiler = Profiler.getInstance();
    private Provider provider = MposHelper.getSharedProvider();
    private TransactionProcessStateHolder stateHolder;
    private Transaction transaction;
    /**
     * Receives capture results from the shared provider, which may report results for other
     * requests as well. Each callback acts only when its parameters equal this process's
     * parameters, and then ends the process through finish().
     */
    private CaptureTransactionListener captureListener = new CaptureTransactionListener() {

        @Override
        public void onCaptureTransactionApproved(TransactionParameters transactionParameters, Transaction transaction) {
            if (CaptureTransactionProcess.this.transactionParameters.equals(transactionParameters)) {
                // Kept in the field so getTransaction() and the completion message in finish() can
                // see the captured transaction.
                CaptureTransactionProcess.this.transaction = transaction;
                stateHolder.setTransaction(transaction);
                stateHolder.setStateLocalized(TransactionProcessDetailsState.APPROVED, TransactionProcessDetailsStateDetails.APPROVED);
                finish();
            }
        }

        @Override
        public void onCaptureTransactionFailure(TransactionParameters transactionParameters, MposError mposError) {
            if (CaptureTransactionProcess.this.transactionParameters.equals(transactionParameters)) {
                // On failure the transaction field stays null, so finish() records "completed
                // without transaction".
                stateHolder.fail(mposError);
                finish();
            }
        }
    };

    public CaptureTransactionProcess(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        this.transactionParameters = transactionParameters;

        // A capture needs the identifier of the transaction it captures; without one the process
        // is not created. A null parameter object fails here with a NullPointerException.
        if (this.transactionParameters.getReferencedTransactionIdentifier() == null) {
            throw new IllegalArgumentException("Refund transaction process requires TransactionParameters with a referenced transaction.");
        }
        // The provider field is read from the shared helper when the field is initialised, before
        // this body runs, so a missing provider is caught before the cast below.
        if (provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }
        // The cast assumes the shared provider is a DefaultProvider; any other implementation
        // makes this throw ClassCastException.
        EventDispatcher eventDispatcher = ((DefaultProvider)provider).getPlatformToolkit().getEventDispatcher();
        stateHolder = new TransactionProcessStateHolder("CaptureTransactionProcess", this, eventDispatcher, listener);
        stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZED);
    }

    private void startCapture() {
        stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.PROCESSING);
        provider.captureTransaction(transactionParameters);
    }

    private void unregisterCaptureListener() {
        provider.removeCaptureTransactionListener(captureListener);
    }



    /**
     * Ends the process. It closes the profiler measurement begun in start() and persists it,
     * completes the state holder, and unregisters captureListener so later provider results no
     * longer reach this instance. It is called only from captureListener.
     */
    protected void finish()  {
        String message = (transaction != null) ? ("completed transaction with result : " + transaction.getStatus()) : "completed without transaction";
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, message);
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        stateHolder.complete();
        unregisterCaptureListener();
    }

    /**
     * Capture runs entirely on the provider with no step that can be interrupted; requestAbort()
     * likewise returns false.
     */
    @Override
    public boolean canBeAborted() {
        return false;
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean accepted) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerIdentityVerified() should not be called in CaptureTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignature(Bitmap signatureImage, boolean certify) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in CaptureTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignature(byte[] bytes, boolean certify) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in CaptureTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignatureOnReceipt() should not be called in CaptureTransactionProcess.");
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithSelectedApplication() should not be called in CaptureTransactionProcess.");
    }

    /**
     * No accessory takes part in a capture.
     */
    @Override
    public Accessory getAccessory() {
        return null;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return stateHolder.getDetails();
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public void removeTransactionProcessListener() {
        // Clears the listener so the state holder stops reporting updates to it.
        stateHolder.setListener((TransactionProcessListener) null);
    }

    @Override
    public boolean requestAbort() {
        return false;
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        stateHolder.setListener(listener);
    }


    /**
     * Each call resets the profiler for the transaction provider source before measuring. The
     * listener is registered before the capture request so that a result reported during or right
     * after captureTransaction still reaches it.
     */
    @Override
    public void start() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction capture using process CaptureTransactionProcess");
        provider.addCaptureTransactionListener(captureListener);
        startCapture();
    }



}
