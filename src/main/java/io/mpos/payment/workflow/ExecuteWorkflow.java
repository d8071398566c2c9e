/*
 * Sends a transaction to the provider's transaction processor for execution and turns the returned
 * status into one of the base class notifications. start picks one of three prompts by payment
 * source and approval type. Each prompt then leads to the same execute call. After the processor's
 * result is merged, PENDING finishes, DECLINED reports processing, an INITIALIZED replacement
 * hands over to the previous transaction, and connection errors or retryable server errors go to
 * the unable-online path. Other results fail. All steps return early once release() has set state
 * to ABORT, and a profiler measurement spans the run.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.processor.listeners.TransactionExecuteListener;
import io.mpos.internal.workflow.callbacks.CancelCallback;
import io.mpos.internal.workflow.callbacks.ContinueCallback;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FailureCallback;
import io.mpos.internal.workflow.callbacks.FragmentCallback;
import io.mpos.internal.workflow.callbacks.TransactionChangeCallback;
import io.mpos.payment.workflow.support.AccessoryProcessor;
import io.mpos.refund.emv.WorkflowHelper;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

public class ExecuteWorkflow extends PaymentWorkflow {
    /**
     * Told through onFailure only on the unable-online path; ordinary failures go to the base
     * class failureListener instead.
     */
    private FailureCallback authorizationListener;

    public ExecuteWorkflow(DefaultTransaction transaction, DefaultProvider provider, AccessoryProcessor accessoryProcessor, FragmentCallback workflowListener) {
        super(transaction, provider, accessoryProcessor, workflowListener);
    }

    /**
     * The base constructor takes neither endListener nor processListener, so they are set here.
     * successListener is null, so onSuccess reaches no separate success callback.
     */
    public ExecuteWorkflow(DefaultTransaction transaction, DefaultProvider provider, AccessoryProcessor accessoryProcessor,
                           ContinueCallback endListener, CancelCallback processListener, FailureCallback authorizationListener, TransactionChangeCallback transactionChangeListener, ErrorCallback failureListener) {
        super(transaction, provider, accessoryProcessor, null, transactionChangeListener, failureListener);

        this.endListener = endListener;
        this.processListener = processListener;
        this.authorizationListener = authorizationListener;
    }

    /**
     * True for ERROR_PROCESSOR_CONNECTION_ERROR and ERROR_PROCESSOR_CONNECTION_NO_RESPONSE, the
     * two status detail codes that mean the gateway could not reach the issuer.
     */
    private boolean isConnectionError(Transaction transaction) {
        return transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_ERROR ||
                transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_NO_RESPONSE;
    }

    private void notifyUnableOnline(MposError error) {
        // The measurement is ended even after release(); only the listener calls below are guarded
        // by state.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "returning unable to go online with transaction status '" + transaction.getStatus() + "'");

        if (state != ContinuationMode.ABORT) {
            if (authorizationListener != null) {
                authorizationListener.onFailure(error);
            }

            if (workflowListener != null) {
                workflowListener.onUnableOnline(error);
            }
        }
    }

    /**
     * Only SERVER_TIMEOUT and SERVER_UNAVAILABLE count as retryable; they lead to the
     * unable-online path instead of a plain failure.
     */
    private boolean isRetryableError(MposError error) {
        return error.getErrorType() == ErrorType.SERVER_TIMEOUT || error.getErrorType() == ErrorType.SERVER_UNAVAILABLE;
    }

    private boolean isNfcPayment() {
        // NFC_ICC and NFC_MAGSTRIPE are the contactless sources; every other source takes the
        // processing prompt in start.
        return this.transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_ICC || this.transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_MAGSTRIPE;
    }

    /**
     * Used for contactless payments that need online approval and for contactless refunds. Apart
     * from its prompt text, it matches completeTransaction and processTransaction.
     */
    private void authorizeOnline() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        onFailure(error);
                    }

                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        executeTransaction();
                    }
                }, LocalizationPrompt.AUTHORIZING_TRANSACTION);
    }

    /**
     * Used for contactless payments whose approval type is not ONLINE.
     */
    private void completeTransaction() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        onFailure(error);
                    }

                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        executeTransaction();
                    }
                }, LocalizationPrompt.COMPLETING_TRANSACTION);
    }

    /**
     * Used for every payment that is not contactless.
     */
    private void processTransaction() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        onFailure(error);
                    }

                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        executeTransaction();
                    }
                }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void executeTransaction() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        provider.getTransactionProcessor().execute(transaction, new TransactionExecuteListener() {
            @Override
            public void success(Transaction processedTransaction) {
                // Both log lines run before the merge, so they show the local status next to the
                // processor's status.
                Log.d("ExecuteTransactionPaymentWorkflowFragment", "after authorization, old transaction status: " + transaction.getStatus() + ", " + transaction.getStatusDetails().getCode());
                Log.d("ExecuteTransactionPaymentWorkflowFragment", "after authorization, returned transaction status: " + processedTransaction.getStatus() + ", " + processedTransaction.getStatusDetails().getCode());

                // The measurement message reads the status before the merge, so it records the old
                // local status, not the returned one.
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "returning pending with transaction status '" + transaction.getStatus() + "'");

                transaction.mergeWithTransaction(processedTransaction);
                // The ARPC data from the payment details is applied as receipt tags. The cast
                // requires the payment details to be a DefaultPaymentDetails.
                WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails)transaction.getPaymentDetails()).getDataArpc(), transaction);

                // PENDING maps to notifyFinish, which calls endListener.onContinue and
                // workflowListener.onFinish.
                if (TransactionStatus.PENDING == transaction.getStatus()) {
                    notifyFinish();
                    return;
                } else if (TransactionStatus.DECLINED == transaction.getStatus()) {
                    // DECLINED maps to notifyProcessing, which calls processListener.onCancel and
                    // workflowListener.onProcessing.
                    notifyProcessing();
                    return;
                } else if (TransactionStatus.INITIALIZED == transaction.getStatus() && TransactionStatusDetailsCodes.INITIALIZED_WITH_REPLACEMENT == transaction.getStatusDetails().getCode()) {
                    // The previous transaction receives the accessory and the current one is
                    // flagged as a REPLACEMENT. Then listeners are told of a change from the
                    // current transaction to the previous one.
                    transaction.getPreviousTransaction().setAccessory(transaction.getAccessory());
                    transaction.getFlags().setTransactionGeneration(TransactionFlags.TransactionGeneration.REPLACEMENT);
                    notifyTransactionChanged(transaction, transaction.getPreviousTransaction());
                    return;
                } else if (TransactionStatus.ERROR == transaction.getStatus()) {
                    // For example, ERROR with ERROR_PROCESSOR_CONNECTION_NO_RESPONSE is reported
                    // as unable-online with SERVER_UNAVAILABLE. ERROR with any other code fails
                    // with SERVER_ERROR.
                    if (isConnectionError(transaction)) {
                        notifyUnableOnline(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Processing gateway was not able to contact the issuer for online authorization"));
                    } else {
                        onFailure(new DefaultMposError(ErrorType.SERVER_ERROR, "server returned with a transaction handling error while executing the transaction"));
                    }
                } else {
                    onFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "server incorrectly returned state " + transaction.getStatus() + " during execute"));
                }
            }

            @Override
            public void failure(Transaction processedTransaction, MposError error) {
                // The returned transaction is merged before the error is classified. A
                // SERVER_TIMEOUT then goes to notifyUnableOnline, and any other error type goes to
                // onFailure.
                transaction.mergeWithTransaction(processedTransaction);

                if (isRetryableError(error)) {
                    notifyUnableOnline(error);
                } else {
                    onFailure(error);
                }
            }
        });
    }

    @Override
    public void start() {
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "starting execute fragment for transaction");

        if (isNfcPayment()) {
            // A contactless refund takes the authorizing prompt whatever its approval type is.
            if (transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE || transaction.getType() == TransactionType.REFUND) {
                authorizeOnline();
            } else {
                completeTransaction();
            }
        } else {
            processTransaction();
        }
    }

    @Override
    protected void onFailure(MposError error) {
        // This measurement end also runs for failures raised after the success path has already
        // ended the measurement at the top of its callback.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, error.toString());
        super.onFailure(error);
    }
}
