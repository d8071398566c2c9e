/*
 * Voids a transaction on the server and shows the result on the accessory. start opens a
 * TRANSACTION_PROCESSING_VOID profiler measurement, sets AWAITING_COMPLETION and shows the
 * completing prompt. After the display succeeds, the processor's voidTransaction is called, and
 * its result decides between the status screen and a failure. Each private step checks state
 * first, so an abort stops the chain at the next callback.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.internal.workflow.callbacks.FragmentCallback;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.processor.listeners.ProcessedTransactionListener;
import io.mpos.refund.emv.PaymentWorkflow;
import io.mpos.refund.emv.WorkflowHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;

public class VoidFragment extends WorkflowFragment {

    public VoidFragment(DefaultTransaction transaction, DefaultProvider provider, final PaymentWorkflow workflow, FragmentCallback callback) {
        super(transaction, provider, workflow, callback);
    }

    /**
     * A failure to show the prompt goes to onFailure, and the void request is not sent.
     */
    private void awaitCompletion() {
        if (state != ContinuationMode.ABORT) {
            transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
            WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory key, LocalizationPrompt value) {
                    processVoid();
                }

                @Override
                public void onOperationFailure(Accessory key, MposError error) {
                    VoidFragment.this.onFailure(error);
                }
            }, LocalizationPrompt.COMPLETING_TRANSACTION);
        }
    }

    private void processVoid() {
        if (state != ContinuationMode.ABORT) {
            provider.getTransactionProcessor().voidTransaction(transaction, new ProcessedTransactionListener() {
                @Override
                public void success(Transaction processedTransaction) {
                    // Here the field is not shadowed, so the status is read from the fragment's
                    // own transaction after the merge.
                    transaction.mergeWithTransaction(processedTransaction);
                    // A voided transaction is accepted only as DECLINED or ERROR; any other
                    // status, for example APPROVED, counts as an invalid server response.
                    if (transaction.getStatus() == TransactionStatus.DECLINED || transaction.getStatus() == TransactionStatus.ERROR) {
                        completeVoid();
                    } else {
                        onFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                    }
                }

                @Override
                public void failure(Transaction processedTransaction, MposError error) {
                    // Returned data is merged before the error is reported, so the transaction
                    // keeps what the processor sent back.
                    transaction.mergeWithTransaction(processedTransaction);
                    onFailure(error);
                }
            });
        }
    }

    /**
     * Shows the status code of the merged status details. Either display result leads to the idle
     * screen and notifyProcessing, so a failed display does not turn a completed void into an
     * error.
     */
    private void completeVoid() {
        if (state != ContinuationMode.ABORT) {
            WorkflowHelper.displayStatusWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory key, LocalizationPrompt value) {
                    showIdleScreen();
                    getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID, "void transaction completed");
                    notifyProcessing();
                }

                @Override
                public void onOperationFailure(Accessory key, MposError error) {
                    showIdleScreen();
                    notifyProcessing();
                }
            }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode());
        }
    }

    @Override
    public void start() {
        // The transaction identifier is included in the measurement label.
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID, "started void transaction with identifier '"+transaction.getIdentifier()+"'");
        awaitCompletion();
    }

    /**
     * Ends the void measurement with the error text before the inherited failure handling runs, so
     * failures from the prompt, from the server and from an invalid status all close the
     * measurement.
     */
    @Override
    protected void onFailure(MposError error) {
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_VOID, error.toString());
        super.onFailure(error);
    }
}
