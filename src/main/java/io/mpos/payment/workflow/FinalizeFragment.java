/*
 * Finalizes a transaction with the server and reports whether it was approved or declined. start
 * opens a profiler measurement and shows the completing prompt. The display callback then calls
 * the transaction processor, and the processor's result picks one of two status screens or a
 * failure. Each private step checks state before acting, so once state becomes ABORT the remaining
 * asynchronous steps do nothing. The measurement is closed by whichever terminal method runs:
 * onFailure with the error, notifyStart for an approval, or notifyProcessing for a decline.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.internal.workflow.callbacks.CancelCallback;
import io.mpos.internal.workflow.callbacks.CompleteCallback;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FragmentCallback;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.processor.listeners.TransactionFinalizeListener;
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

public class FinalizeFragment extends WorkflowFragment {
    /**
     * Variant taking separate callbacks: the parent constructor receives null in the two slots
     * before errorCallback, and the complete and cancel callbacks are stored in startListener and
     * processListener instead.
     */
    public FinalizeFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow workflow, CompleteCallback completeCallback, CancelCallback cancelCallback, ErrorCallback errorCallback) {
        super(transaction, provider, workflow, null, null, errorCallback);
        startListener = completeCallback;
        processListener = cancelCallback;
    }

    public FinalizeFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow paymentWorkflow, FragmentCallback callback) {
        super(transaction, provider, paymentWorkflow, callback);
    }

    /**
     * First step: moves the transaction to AWAITING_COMPLETION and waits for the accessory to show
     * the completing prompt before contacting the server; a display failure goes to onFailure and
     * the server is not called.
     */
    private void awaitCompletion() {
        if (state != ContinuationMode.ABORT) {
            transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
            WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory key, LocalizationPrompt value) {
                    processTransaction();
                }

                @Override
                public void onOperationFailure(Accessory key, MposError error) {
                    FinalizeFragment.this.onFailure(error);
                }
            }, LocalizationPrompt.COMPLETING_TRANSACTION);
        }
    }

    private void processTransaction() {
        if (state != ContinuationMode.ABORT) {
            provider.getTransactionProcessor().finalizeTransaction(transaction, new TransactionFinalizeListener() {
                @Override
                public void onFinalized(final Transaction transaction) {
                    // The listener parameter shadows the field, so the field is reached through
                    // FinalizeFragment.this; the returned data is merged into the fragment's own
                    // transaction before the status is examined.
                    FinalizeFragment.this.transaction.mergeWithTransaction(transaction);
                    // The switch reads the status of the transaction handed back by the processor,
                    // not of the field. Only APPROVED and DECLINED are valid outcomes; any other
                    // status, for example ERROR, is reported as SERVER_INVALID_RESPONSE.
                    switch (transaction.getStatus()) {
                        case APPROVED: {
                            completeApproved();
                            break;
                        }

                        case DECLINED: {
                            completeDeclined();
                            break;
                        }

                        default: {
                            onFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                            break;
                        }
                    }
                }

                @Override
                public void onFinalizeFailed(Transaction transaction, MposError error) {
                    // Data from a failed finalize is still merged, so the transaction keeps
                    // whatever the processor returned alongside the error.
                    FinalizeFragment.this.transaction.mergeWithTransaction(transaction);
                    onFailure(error);
                }
            });
        }
    }

    /**
     * Shows the status code from the merged status details. Whether the display succeeds or fails,
     * the idle screen is shown and notifyStart reports the approval, because the server outcome is
     * already fixed.
     */
    private void completeApproved() {
        if (state != ContinuationMode.ABORT) {
            WorkflowHelper.displayStatusWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory key, LocalizationPrompt value) {
                    showIdleScreen();
                    notifyStart();

                }

                @Override
                public void onOperationFailure(Accessory key, MposError error) {
                    showIdleScreen();
                    notifyStart();
                }
            }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode());
        }
    }

    /**
     * Same display as the approved path, but it ends in notifyProcessing, which is how a decline
     * is reported.
     */
    private void completeDeclined() {
        if (state != ContinuationMode.ABORT) {
            WorkflowHelper.displayStatusWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory key, LocalizationPrompt value) {
                    showIdleScreen();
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
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "starting finalizing fragment for transaction");
        awaitCompletion();
    }

    @Override
    protected void onFailure(MposError error) {
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, error.toString());
        super.onFailure(error);
    }

    /**
     * Ends the finalize measurement with the approval label before delegating to the inherited
     * notification.
     */
    @Override
    public void notifyStart() {
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "transaction finalized and approved");
        super.notifyStart();
    }

    @Override
    public void notifyProcessing() {
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "transaction finalized and declined");
        super.notifyProcessing();
    }
}
