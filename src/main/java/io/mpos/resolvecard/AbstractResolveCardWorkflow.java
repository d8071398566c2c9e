/*
 * Resolves a card for a transaction and routes each outcome through one-shot sub-workflows, each
 * of which reports back through a skip callback or an error callback. setOperationListener starts
 * the process: it stores the per-operation listener, moves the transaction to AWAITING_CARD and
 * calls the subclass's runVerification. Card-resolution outcomes (success, cancel, upgrade,
 * failure) go to the operation listener. setListener stores a separate result callback and, unless
 * an abort is already under way, starts a device-then-gateway abort whose result is reported
 * through that callback. currentStep holds the sub-workflow that is running, so actions can be
 * forwarded to it and it can be released; mode drives isAvailable, and each change of it is posted
 * on the event bus.
 */
package io.mpos.resolvecard;

import io.mpos.core.workflows.AccessoryFlowControl;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.SkipCallback;
import io.mpos.internal.workflow.callbacks.WorkflowCallback;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.payment.workflow.AbortTransactionWorkflow;
import io.mpos.payment.workflow.CardProcessingAbortWorkflow;
import io.mpos.payment.workflow.ErrorWorkflow;
import io.mpos.payment.workflow.ProcessorAbortWorkflow;
import io.mpos.payment.workflow.WorkflowStep;
import io.mpos.refund.emv.PaymentWorkflow;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelUpgradeFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public abstract class AbstractResolveCardWorkflow extends PaymentWorkflow implements AccessoryFlowControl, WorkflowInteraction {

    /**
     * Selects which prompt and interfaces runVerification uses. It starts at WAITING_FOR_CARD and
     * may be changed through setState before detection starts, or by the subclass during
     * detection.
     */
    CardWorkflowState state = CardWorkflowState.WAITING_FOR_CARD;

    /**
     * Receives the result of an abort started in setListener; it may be null, so notifySuccess and
     * reportFailure check it before use.
     */
    WorkflowCallback resultListener;

    /**
     * Receives the card-resolution outcome; it is set by setOperationListener, which then starts
     * detection.
     */
    GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails> operationListener;

    List<PaymentDetailsScheme> paymentDetailsSchemes;

    /**
     * NORMAL makes isAvailable true. The abort, cancel and error paths set ABORT through setMode,
     * so the change is broadcast.
     */
    WorkflowAbortState mode = WorkflowAbortState.NORMAL;

    /**
     * The sub-workflow now running. Each abort or error path replaces it before calling start(),
     * and setListener and reset release it so that a superseded step stops.
     */
    WorkflowStep currentStep;

    public AbstractResolveCardWorkflow(final DefaultProvider aProvider, final DefaultTransaction aTransaction) {
        super(aProvider, aTransaction);
        transaction = aTransaction;
        paymentDetailsSchemes = PaymentDetailsSchemesContainer.getAllValidSchemes();
    }

    /**
     * Called by setOperationListener once the operation listener is in place; the implementation
     * prompts for and detects the card and ends through succeedOperation, cancelOperation,
     * upgradeOperation or one of the abort and error paths below.
     */
    protected abstract void runVerification();

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        // The shopper's action reaches the accessory's interaction and display modules first, then
        // the running step, if any.
        this.forwardAction(action, response);
        if (currentStep != null) {
            currentStep.handleAction(action, response);
        }
    }

    @Override
    public void setListener(WorkflowCallback listener) {
        // The listener is stored first because the abort chain started below reports through it.
        // If the mode is already ABORT, the callback gets TRANSACTION_NO_LONGER_ABORTABLE at once.
        // Otherwise the mode flips to ABORT, which posts an availability change, the running step
        // is released, the accessory modules are told to abort, and abortOnDevice begins.
        this.resultListener = listener;
        if (mode == WorkflowAbortState.ABORT) {
            this.reportFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
        } else {
            this.setMode(WorkflowAbortState.ABORT);
            if (currentStep != null) {
                currentStep.release();
            }
            this.transaction.getAccessory().modulesShouldAbort();
            this.requestDeviceAbort();
        }
    }

    /**
     * Reports an upgrade such as CONTACTLESS to the operation listener in place of a success or a
     * cancel.
     */
    protected void upgradeOperation(ResolveCardUpgrade upgrade) {
        this.operationListener.onOperationUpgrade(transaction, upgrade);
    }

    protected void cancelOperation(final AbstractCardProcessingModule.CancelReason reason) {
        if (operationListener != null) {
            operationListener.onOperationCancel(transaction);
        }
    }

    protected void succeedOperation(DefaultPaymentDetails paymentDetails) {
        if (operationListener != null) {
            operationListener.onOperationSuccess(transaction, paymentDetails);
        }
    }

    @Override
    protected void notifySuccess() {
        if (resultListener != null) {
            resultListener.success();
        }
    }

    /**
     * Availability is compared before and after, so an event is posted only on a real change:
     * NORMAL to ABORT posts once, and ABORT to ABORT posts nothing.
     */
    public void setMode(WorkflowAbortState mode) {
        boolean oldAvailable = isAvailable();
        this.mode = mode;
        if (oldAvailable != isAvailable()) {
            BusProvider.getInstance().post(new TransactionStateChangedBusEvent(transaction, transaction.getState(), isAvailable()));
        }
    }

    @Override
    public boolean isAvailable() {
        return this.mode == WorkflowAbortState.NORMAL;
    }

    @Override
    protected void notifyFailure(MposError error) {
        if (operationListener != null) {
            operationListener.onOperationFailure(transaction, error);
        }
    }

    @Override
    protected void reportFailure(MposError error) {
        if (this.resultListener != null) {
            this.resultListener.failure(error);
        }
    }

    @Override
    public void reset() {
        this.setMode(WorkflowAbortState.ABORT);
        if (currentStep != null) {
            currentStep.release();
        }
        this.abortOnDisconnect();
    }

    public void setState(final CardWorkflowState aNewState) {
        this.state = aNewState;
    }

    protected void abortOnCancel(AbstractCardProcessingModule.CancelReason reason) {
        // Marks the transaction ABORTED and sets the code from the reason: CARD_REMOVED and
        // USER_CANCELED each map to a shopper code, and any other reason leaves the code
        // unchanged. If AbortTransactionWorkflow skips, the cancel reaches the operation listener;
        // if it errors, the error path takes over.
        transaction.setStatus(TransactionStatus.ABORTED);
        this.setMode(WorkflowAbortState.ABORT);
        if (reason == AbstractCardProcessingModule.CancelReason.CARD_REMOVED) {
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
        } else if (reason == AbstractCardProcessingModule.CancelReason.USER_CANCELED) {
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }
        currentStep = new AbortTransactionWorkflow(transaction, provider, new SkipCallback() {
            @Override
            public void onSkip() {
                cancelOperation(reason);
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                errorTransaction();
            }
        });
        currentStep.start();
    }

    @Override
    protected void errorWithCode(TransactionStatusDetailsCodes errorStatusCode) {
        // The status is set to ERROR before errorTransaction runs, so the caller's code is kept
        // instead of being replaced with ERROR_TERMINAL_ERROR.
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(errorStatusCode);
        this.errorTransaction();
    }

    @Override
    protected void abortWithCode(TransactionStatusDetailsCodes code) {
        // With DECLINED already set, abortTransaction keeps this status and code.
        transaction.setStatus(TransactionStatus.DECLINED);
        transaction.getStatusDetails().setCode(code);
        this.abortTransaction();
    }

    @Override
    protected void errorTransaction() {
        // Any ERROR status and code set earlier are kept; any other status becomes ERROR with
        // ERROR_TERMINAL_ERROR. Both ErrorWorkflow callbacks end the same way, passing the error
        // stored on the transaction to the operation listener.
        this.setMode(WorkflowAbortState.ABORT);
        if (transaction.getStatus() != TransactionStatus.ERROR) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        }
        currentStep = new ErrorWorkflow(transaction, provider, this, new SkipCallback() {
            @Override
            public void onSkip() {
                notifyFailure(transaction.getError());
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                notifyFailure(transaction.getError());
            }
        });
        currentStep.start();
    }

    @Override
    protected void abortTransaction() {
        // This marks the transaction ERROR with a shopper-aborted code, whereas abortWithCode
        // first sets DECLINED. Unless the status is already ERROR or DECLINED, it is overwritten.
        if (transaction.getStatus() != TransactionStatus.ERROR && transaction.getStatus() != TransactionStatus.DECLINED) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }
        this.setMode(WorkflowAbortState.ABORT);
        currentStep = new AbortTransactionWorkflow(transaction, provider, new SkipCallback() {
            @Override
            public void onSkip() {
                notifyFailure(transaction.getError());
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                errorTransaction();
            }
        });
        currentStep.start();
    }

    @Override
    public void requestDeviceAbort() {
        this.abortOnDevice();
    }

    @Override
    protected void abortOnDevice() {
        Log.d("AbstractResolveCardWorkflow", "aborting on device");
        currentStep = new CardProcessingAbortWorkflow(transaction, provider, new SkipCallback() {
            @Override
            public void onSkip() {
                abortAtGateway();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                abortAtGateway();
            }
        });
        currentStep.start();
    }

    @Override
    public void abortAtGateway() {
        Log.d("AbstractResolveCardWorkflow", "aborting at gateway");
        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
        currentStep = new AbortTransactionWorkflow(transaction, provider, new SkipCallback() {
            @Override
            public void onSkip() {
                notifyFailure(new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
                notifySuccess();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                reportFailure(error);
                errorTransaction();
            }
        });
        currentStep.start();
    }

    @Override
    public void abortOnDisconnect() {
        Log.d("AbstractResolveCardWorkflow", "aborting because of disconnect");
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        currentStep = new ProcessorAbortWorkflow(transaction, provider, new SkipCallback() {
            @Override
            public void onSkip() {
                notifyFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                notifyFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }
        });
        currentStep.start();
    }

    private void forwardAction(final TransactionAction action, final TransactionActionResponse response) {
        final PaymentAccessory paymentAccessory = transaction.getAccessory();
        paymentAccessory.getInteractionModule().continueWithAction(action, response);
        paymentAccessory.getDisplayModule().continueWithAction(action, response);
    }

    public void setOperationListener(final GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails> paymentDetailsListener) {
        // The listener must be set before runVerification, because detection reports through it;
        // AWAITING_CARD is propagated before any prompt is shown.
        this.operationListener = paymentDetailsListener;
        this.transaction.propagateStateChange(TransactionState.AWAITING_CARD);
        runVerification();
    }

}
