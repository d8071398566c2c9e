/*
 * Registers a failed transaction with the processor: it shows a generic error prompt, has the
 * provider's transaction processor process the transaction, and then shows the final status and
 * the idle screen. The steps are chained through success callbacks, and each returns early once
 * release() has set state to ABORT. A profiler measurement begun in start is closed in the
 * onFailure or onSuccess overrides, which then pass the result on to the base class listeners.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.processor.listeners.ProcessedTransactionListener;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.SkipCallback;
import io.mpos.payment.workflow.support.AccessoryProcessor;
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

public class ErrorWorkflow extends PaymentWorkflow {
    public ErrorWorkflow(DefaultTransaction transaction, DefaultProvider provider,
                         AccessoryProcessor accessoryProcessor, SkipCallback successListener,
                         ErrorCallback errorListener) {
        // Unlike the abort workflows, this one keeps the AccessoryProcessor it is given.
        super(transaction, provider, accessoryProcessor, successListener, null, errorListener);
    }

    private void promptError() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        // A failed error prompt ends the workflow, and the processor is not
                        // called.
                        onFailure(error);
                    }

                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        verifyError();
                    }
                }, LocalizationPrompt.GENERIC_ERROR);
    }

    private void verifyError() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        // Here the state change follows the prompt, whereas AbortTransactionWorkflow propagates it
        // before prompting.
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        provider.getTransactionProcessor().process(transaction, new ProcessedTransactionListener() {
            @Override
            public void failure(Transaction processedTransaction, MposError error) {
                // Unlike the abort workflows, a failed call is not merged, so the local
                // transaction keeps its status from before the call.
                onFailure(error);
            }

            @Override
            public void success(Transaction processedTransaction) {
                // The processor's result is merged first, so its identifier, status and details
                // are kept and the status check reads them.
                transaction.mergeWithTransaction(processedTransaction);
                // Only DECLINED or ERROR counts as a registered error. A status such as ABORTED or
                // PENDING is reported as SERVER_INVALID_RESPONSE, and no status prompt is shown.
                if (transaction.getStatus() != TransactionStatus.DECLINED && transaction.getStatus() != TransactionStatus.ERROR) {
                    onFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                    return;
                }

                completeError();
            }
        });
    }

    private void completeError() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        // The status code displayed is the one merged from the processor's answer.
        WorkflowHelper.displayStatusWithPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        // a failed status prompt still finishes the workflow
                        onOperationSuccess(accessory, null);
                    }

                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        // The idle screen is set up before success is reported to listeners.
                        showIdleScreen();
                        onSuccess();
                    }
                }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode());
    }

    @Override
    public void start() {
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ERROR, "transaction error");
        promptError();
    }

    @Override
    protected void onFailure(MposError error) {
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ERROR, error.toString());
        super.onFailure(error);
    }

    @Override
    protected void onSuccess() {
        // The identifier and session identifier in this message come from the transaction after
        // the processor's result was merged.
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ERROR, "registered transaction with id '" + transaction.getIdentifier() + "', session '" + transaction.getSessionIdentifier() + "'");
        super.onSuccess();
    }
}
