/*
 * Provides the shared base for payment workflow steps: it holds the transaction, provider and
 * optional accessory processor, plus two kinds of listeners. One kind is a single
 * FragmentCallback; the other is separate callbacks, each set by a constructor or a subclass.
 * Every notify method calls the separate callback first and the FragmentCallback second, skipping
 * whichever is null. All notify methods, and showIdleScreen, do nothing once release() has set
 * state to ABORT, and subclasses check the same field before each asynchronous step.
 */
package io.mpos.payment.workflow;

import io.mpos.errors.MposError;
import io.mpos.internal.workflow.callbacks.CancelCallback;
import io.mpos.internal.workflow.callbacks.CompleteCallback;
import io.mpos.internal.workflow.callbacks.ContinueCallback;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FragmentCallback;
import io.mpos.internal.workflow.callbacks.SkipCallback;
import io.mpos.internal.workflow.callbacks.TransactionChangeCallback;
import io.mpos.payment.workflow.support.AccessoryProcessor;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public abstract class PaymentWorkflow extends WorkflowStep {
    protected CompleteCallback startListener;
    protected ContinueCallback endListener;
    protected CancelCallback processListener;
    /**
     * ABORT is the only value written in this code, and only release() writes it. Until then the
     * field stays null, and every ABORT check passes.
     */
    protected ContinuationMode state;
    /**
     * Every workflow uses the same shared Profiler instance, so a measurement begun in one step is
     * keyed by its category, not by the workflow object.
     */
    private Profiler profiler = Profiler.getInstance();

    protected DefaultTransaction transaction;
    protected DefaultProvider provider;
    protected AccessoryProcessor accessoryProcessor;

    protected FragmentCallback workflowListener;
    protected SkipCallback successListener;
    protected ErrorCallback failureListener;
    protected TransactionChangeCallback transactionChangeListener;

    /**
     * Stores only the FragmentCallback; the separate callbacks stay null.
     */
    public PaymentWorkflow(DefaultTransaction transaction, DefaultProvider provider,
                           AccessoryProcessor accessoryProcessor, FragmentCallback workflowListener) {
        this.transaction = transaction;
        this.provider = provider;
        this.accessoryProcessor = accessoryProcessor;
        this.workflowListener = workflowListener;
    }

    /**
     * Leaves workflowListener null, so only the separate callbacks given here are notified.
     */
    protected PaymentWorkflow(DefaultTransaction transaction, DefaultProvider provider,
                           AccessoryProcessor accessoryProcessor, SkipCallback successListener,
                              TransactionChangeCallback transactionChangeListener, ErrorCallback failureListener) {
        this.transaction = transaction;
        this.provider = provider;
        this.accessoryProcessor = accessoryProcessor;
        this.successListener = successListener;
        this.failureListener = failureListener;
        this.transactionChangeListener = transactionChangeListener;
    }

    /**
     * On failure, the error callback is told first, then the FragmentCallback.
     */
    protected void onFailure(MposError error) {
        if (state != ContinuationMode.ABORT) {
            if (failureListener != null) {
                failureListener.onError(error);
            }

            if (workflowListener != null) {
                workflowListener.onFailure(error);
            }
        }
    }

    public void notifyTransactionChanged(DefaultTransaction fromTransaction, DefaultTransaction toTransaction) {
        if (state != ContinuationMode.ABORT) {
            if (transactionChangeListener != null) {
                transactionChangeListener.onTransactionChanged(fromTransaction, toTransaction);
            }

            if (workflowListener != null) {
                workflowListener.onTransactionChanged(fromTransaction, toTransaction);
            }
        }
    }

    /**
     * Transaction actions are ignored by every workflow shown here.
     */
    @Override
    public void handleAction(TransactionAction transactionAction, TransactionActionResponse actionResponse) {
    }

    protected void onSuccess() {
        if (state != ContinuationMode.ABORT) {
            if (successListener != null) {
                successListener.onSkip();
            }

            if (workflowListener != null) {
                workflowListener.onSuccess();
            }
        }
    }

    protected void notifyIdleScreen() {
        if (state != ContinuationMode.ABORT) {
            if (workflowListener != null) {
                workflowListener.onIdleScreen();
            }
        }
    }

    @Override
    public void release() {
        // In-flight accessory or processor calls are not cancelled. When their callbacks arrive
        // later, the guarded steps and notifications return without acting.
        state = ContinuationMode.ABORT;
    }

    public void showIdleScreen() {
        if (state != ContinuationMode.ABORT) {
            // With a card inserted, the idle screen waits until the card is removed. Otherwise the
            // timer fires now, and the display module is asked to show the idle screen after its
            // timeout.
            if (transaction.getAccessory().isCardPresent()) {
                Log.t("AbstractPaymentWorkflowFragment", "setting idle screen timer to fire after removal");
                transaction.getAccessory().showIdleScreenTimerAfterCardRemoval(true);
            } else {
                Log.t("AbstractPaymentWorkflowFragment", "setting idle screen timer to fire now!");
                transaction.getAccessory().showIdleScreenTimerAfterCardRemoval(false);
                transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();
            }
        }
    }

    public void notifyStart() {
        if (state != ContinuationMode.ABORT) {
            if (startListener != null) {
                startListener.onComplete();
            }

            if (workflowListener != null) {
                workflowListener.onStart();
            }
        }
    }

    /**
     * Maps to processListener.onCancel; ExecuteWorkflow calls it for a DECLINED result.
     */
    public void notifyProcessing() {
        if (state != ContinuationMode.ABORT) {
            if (processListener != null) {
                processListener.onCancel();
            }

            if (workflowListener != null) {
                workflowListener.onProcessing();
            }
        }
    }

    /**
     * Maps to endListener.onContinue; ExecuteWorkflow calls it for a PENDING result.
     */
    public void notifyFinish() {
        if (state != ContinuationMode.ABORT) {
            if (endListener != null) {
                endListener.onContinue();
            }

            if (workflowListener != null) {
                workflowListener.onFinish();
            }
        }
    }

    protected Profiler getProfiler() {
        return profiler;
    }
}
