/*
 * Aborts a transaction in three asynchronous steps chained through callbacks: an aborting prompt
 * on the accessory, then a processing call to the provider's transaction processor, then a final
 * status prompt and the idle screen. Each step starts only from the success callback of the step
 * before it. Each step also returns at once when release() has set state to ABORT, so a released
 * workflow stops at the next step boundary. A profiler measurement opened in start is closed by
 * the onFailure or onSuccess overrides, which then hand over to the base class listeners.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.processor.listeners.ProcessedTransactionListener;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FragmentCallback;
import io.mpos.internal.workflow.callbacks.SkipCallback;
import io.mpos.refund.emv.WorkflowHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

public class AbortTransactionWorkflow extends PaymentWorkflow {
    /**
     * Reports through the single FragmentCallback; this workflow needs no AccessoryProcessor, so
     * null is passed for it.
     */
    public AbortTransactionWorkflow(DefaultTransaction transaction, DefaultProvider provider,
                                    FragmentCallback workflowListener) {
        super(transaction, provider, null, workflowListener);
    }

    /**
     * Reports through separate success and error callbacks; no transaction change callback is
     * given, so the base class has nothing to notify on a transaction change.
     */
    public AbortTransactionWorkflow(DefaultTransaction transaction, DefaultProvider provider,
                                    SkipCallback successListener, ErrorCallback failureListener) {
        super(transaction, provider, null, successListener, null, failureListener);
    }

    private void promptAbort() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        // The state change is propagated before the prompt is shown, so listeners see
        // AWAITING_COMPLETION even when displaying the prompt then fails.
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        // If the accessory cannot show the prompt, the workflow fails here and the
                        // processor is never contacted.
                        onFailure(error);
                    }

                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        verifyAbort();
                    }
                }, LocalizationPrompt.TRANSACTION_ABORTING);
    }

    private void verifyAbort() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        provider.getTransactionProcessor().process(transaction, new ProcessedTransactionListener() {
            @Override
            public void failure(Transaction processedTransaction, MposError error) {
                // The processor's transaction is merged even on failure, so the local transaction
                // carries whatever status and details came back before the error is reported.
                transaction.mergeWithTransaction(processedTransaction);
                onFailure(error);
            }

            @Override
            public void success(Transaction processedTransaction) {
                transaction.mergeWithTransaction(processedTransaction);

                // The status is read after the merge. DECLINED, ERROR or ABORTED each count as a
                // finished abort; any other result, such as PENDING, is reported as
                // SERVER_INVALID_RESPONSE.
                switch (transaction.getStatus()) {
                    case DECLINED:
                    case ERROR:
                    case ABORTED:
                        completeAbort();
                        break;
                    default:
                        onFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                        break;
                }
            }
        });
    }

    private void completeAbort() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        // The status code shown on the accessory comes from the status details merged in
        // verifyAbort.
        WorkflowHelper.displayStatusWithPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        // a failed status prompt still finishes the workflow
                        onOperationSuccess(accessory, null);
                    }

                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        // The idle screen is arranged before listeners hear of success, so the
                        // accessory is already reset when the next workflow runs.
                        showIdleScreen();
                        onSuccess();
                    }
                }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode());
    }

    @Override
    public void start() {
        // The measurement opened here stays open until onFailure or onSuccess below ends it.
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "aborting transaction");
        promptAbort();
    }

    @Override
    protected void onFailure(MposError error) {
        // The error's toString becomes the measurement message, so error must not be null here.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, error.toString());
        super.onFailure(error);
    }

    @Override
    protected void onSuccess() {
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "aborting transaction successful");
        super.onSuccess();
    }
}
