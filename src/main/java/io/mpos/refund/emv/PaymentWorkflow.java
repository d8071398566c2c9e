/*
 * Runs one card transaction by creating one step object at a time, starting it and reacting to its
 * callbacks. currentStep holds the step created last; continueWithAction forwards actions to it,
 * and an abort or reset releases it. phase decides whether a merchant abort is still allowed.
 * Results go to the listener passed to start, which must be called first because every notify
 * method uses that listener. A merchant abort's own result goes separately to the WorkflowCallback
 * passed to setListener, and the status and status code are written to the transaction before each
 * closing step starts.
 */
package io.mpos.refund.emv;

import io.mpos.core.workflows.WorkflowCallbacks;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.internal.workflow.callbacks.CancelCallback;
import io.mpos.internal.workflow.callbacks.CompleteCallback;
import io.mpos.internal.workflow.callbacks.ContinueCallback;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FailureCallback;
import io.mpos.internal.workflow.callbacks.SkipCallback;
import io.mpos.internal.workflow.callbacks.TransactionChangeCallback;
import io.mpos.internal.workflow.callbacks.VerificationCallback;
import io.mpos.internal.workflow.callbacks.WorkflowCallback;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.payment.workflow.AbortTransactionWorkflow;
import io.mpos.payment.workflow.CardProcessingAbortWorkflow;
import io.mpos.payment.workflow.ErrorWorkflow;
import io.mpos.payment.workflow.ExecuteWorkflow;
import io.mpos.payment.workflow.FinalizeFragment;
import io.mpos.payment.workflow.FragmentFactory;
import io.mpos.payment.workflow.ProcessorAbortWorkflow;
import io.mpos.payment.workflow.SignatureFragment;
import io.mpos.payment.workflow.WorkflowStep;
import io.mpos.payment.workflow.support.AccessoryProcessor;
import io.mpos.resolvecard.CardWorkflowState;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * Base of the card workflows: card resolution and the charge and refund workflows per card
 * source. A payment runs PREPAYMENT (card) → IN_PAYMENT (online authorization) → POST_PAYMENT
 * (signature, finalize). Every end goes through the processor (error, abort or finalize step)
 * before it is reported to the transaction workflow; the card workflow can also hand the card back
 * to card resolution in a given state.
 */
public abstract class PaymentWorkflow implements WorkflowCallbacks, AccessoryProcessor {

    protected DefaultProvider provider;
    protected DefaultTransaction transaction;
    /**
     * Replaced whenever a new step is created, and null until the first one is;
     * continueWithAction, setListener and reset check it for null.
     */
    protected WorkflowStep currentStep;
    protected ProcessingOptionsContainer processingOptions;

    /**
     * Set by start; receives approvals, failures, card states, payment details and action
     * requests.
     */
    private WorkflowCallbacks.Listener listener;
    /**
     * Set only by setListener, so it stays null unless a merchant abort was requested; until then
     * notifySuccess and reportFailure do nothing.
     */
    private WorkflowCallback abortCallback;
    /**
     * Starts at PREPAYMENT; isAvailable allows a merchant abort only in PREPAYMENT or IN_PAYMENT,
     * so moving to POST_PAYMENT or ABORT closes that window for good.
     */
    private PaymentPhase phase = PaymentPhase.PREPAYMENT;
    /**
     * One factory per workflow, handed to subclasses by getWorkflowState.
     */
    private final FragmentFactory fragmentFactory = new FragmentFactory();

    /**
     * provider must not be null, because its resource handler is read here at once for the
     * processing options.
     */
    public PaymentWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        this.provider = provider;
        this.transaction = transaction;
        this.processingOptions = provider.getResourceHandler().getProcessingOptionsContainer();
    }

    /**
     * The listener is stored before startWorkflow runs, so a result that a step reports even
     * before start returns still reaches it.
     */
    @Override
    public void start(WorkflowCallbacks.Listener listener) {
        this.listener = listener;
        startWorkflow();
    }

    protected abstract void startWorkflow();

    /**
     * Online authorization: the gateway's answer goes back to the card, which then approves or
     * declines through the card processing listener.
     */
    protected void startInPayment() {
        // IN_PAYMENT keeps a merchant abort possible during online authorization.
        setState(PaymentPhase.IN_PAYMENT);
        // An online approval continues the card with true. A cancel or failure continues it with
        // false, so the card concludes the transaction itself. Only onError ends the workflow from
        // here.
        currentStep = new ExecuteWorkflow(transaction, provider, this, new ContinueCallback() {
            @Override
            public void onContinue() {
                continueAuthorization(true);
            }
        }, new CancelCallback() {
            @Override
            public void onCancel() {
                continueAuthorization(false);
            }
        }, new FailureCallback() {
            @Override
            public void onFailure(MposError error) {
                continueAuthorization(false);
            }
        }, new TransactionChangeCallback() {
            // A replaced transaction is ignored here; this workflow keeps the transaction it was
            // built with.
            @Override
            public void onTransactionChanged(DefaultTransaction fromTransaction, DefaultTransaction toTransaction) {
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                // Server failures get their own codes, for example SERVER_TIMEOUT becomes
                // ERROR_SERVER_TIMEOUT, and errorWithCode then keeps that code through
                // errorTransaction.
                errorWithCode(mapErrorToStatus(error, transaction));
            }
        });
        currentStep.start();
    }

    /**
     * The card's final decision arrives through the card processing listener, not here.
     */
    protected void continueAuthorization(boolean authorized) {
        // A successful hand-over needs no work because the card reports its decision elsewhere; a
        // failed hand-over ends the workflow as ERROR_TERMINAL_ERROR.
        transaction.getAccessory().getCardProcessingModule().continueTransactionWithOnlineAuthorization(transaction, authorized, new CardProcessingContinueTransactionListener() {
            @Override
            public void success(PaymentAccessory accessory, Transaction transaction) {
            }

            @Override
            public void failure(PaymentAccessory accessory, Transaction transaction, MposError error) {
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        });
    }

    protected void startPostPayment() {
        setState(PaymentPhase.POST_PAYMENT);
        // Without a required signature the payment goes straight to finalizing.
        if (!WorkflowHelper.requiresSignature(transaction)) {
            startApproval();
            return;
        }
        // A refused signature ends as a merchant abort, and any error from the signature step
        // declines the transaction.
        currentStep = new SignatureFragment(transaction, provider, this, new VerificationCallback() {
            @Override
            public void onVerified(boolean verified) {
                if (verified) {
                    startApproval();
                } else {
                    // Set before aborting because the abort path finishes with
                    // notifyFailure(transaction.getError()), which then reports this error.
                    transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
                    abortWithCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                declineTransaction();
            }
        });
        currentStep.start();
    }

    /**
     * Finalizes the transaction at the gateway; only a finalized approval is reported approved.
     */
    protected void startApproval() {
        // Set here as well, so a caller that reaches finalizing without startPostPayment also
        // closes the merchant-abort window.
        setState(PaymentPhase.POST_PAYMENT);
        // Complete leads to approval, cancel to decline and error to errorTransaction. Cancel and
        // error keep a DECLINED or ERROR status that was already set; otherwise they apply the
        // default code.
        currentStep = new FinalizeFragment(transaction, provider, this, new CompleteCallback() {
            @Override
            public void onComplete() {
                notifyApproved();
            }
        }, new CancelCallback() {
            @Override
            public void onCancel() {
                declineTransaction();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                errorTransaction();
            }
        });
        currentStep.start();
    }

    /**
     * A card that may be swiped instead goes back to card resolution for a swipe; an interface
     * switch asks for the card in the chip reader; anything else counts as an unsupported card.
     */
    protected void handleFallback(AbstractCardProcessingModule.EmvErrorType errorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
        // ALLOWED is checked first, so ALLOWED together with INTERFACE_SWITCH_TO_ICC_REQUIRED
        // still asks for a swipe. The fallback flag is set on the payment details before card
        // resolution is told.
        if (fallbackStatus == AbstractCardProcessingModule.FallbackStatus.ALLOWED) {
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);
            notifyCardState(CardWorkflowState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
        } else if (errorType == AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_REQUIRED) {
            notifyCardState(CardWorkflowState.WAITING_FOR_CARD_ICC_ONLY);
        } else {
            notifyCardState(CardWorkflowState.CARD_NOT_SUPPORTED);
        }
    }

    /**
     * Each WithCode method sets status and code first, so the matching close method finds the
     * status already in place and keeps the given code.
     */
    protected void errorWithCode(TransactionStatusDetailsCodes code) {
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(code);
        errorTransaction();
    }

    protected void declineWithCode(TransactionStatusDetailsCodes code) {
        transaction.setStatus(TransactionStatus.DECLINED);
        transaction.getStatusDetails().setCode(code);
        declineTransaction();
    }

    protected void abortWithCode(TransactionStatusDetailsCodes code) {
        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(code);
        abortTransaction();
    }

    /**
     * A default code is filled in only when the status is not yet ERROR. For example,
     * ERROR_SERVER_TIMEOUT set by errorWithCode survives, while an ABORTED transaction becomes
     * ERROR with ERROR_TERMINAL_ERROR.
     */
    protected void errorTransaction() {
        if (transaction.getStatus() != TransactionStatus.ERROR) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        }
        closeWithError();
    }

    /**
     * An existing DECLINED code is kept; any other status is overwritten with
     * DECLINED_CARD_OR_TERMINAL_DECLINED.
     */
    protected void declineTransaction() {
        if (transaction.getStatus() != TransactionStatus.DECLINED) {
            transaction.setStatus(TransactionStatus.DECLINED);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
        closeWithError();
    }

    /**
     * Unlike error and decline, an abort closes through AbortTransactionWorkflow. If that step
     * fails, errorTransaction turns the status into ERROR with ERROR_TERMINAL_ERROR and runs the
     * error step.
     */
    protected void abortTransaction() {
        if (transaction.getStatus() != TransactionStatus.ABORTED) {
            transaction.setStatus(TransactionStatus.ABORTED);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }
        // ABORT makes isAvailable false, so a merchant abort during closing is refused.
        setState(PaymentPhase.ABORT);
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

    /**
     * Runs the step that reports a declined or failed transaction to the processor, then ends the
     * workflow with the transaction's error.
     */
    private void closeWithError() {
        // The closing step also blocks a merchant abort through the ABORT phase.
        setState(PaymentPhase.ABORT);
        // Both the normal end and an error end report the transaction's own error, so the workflow
        // ends the same way either way; the step's error argument is dropped.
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

    /**
     * Maps a failed online step to the status code the transaction ends with.
     */
    protected TransactionStatusDetailsCodes mapErrorToStatus(MposError error, DefaultTransaction transaction) {
        // The five server error types map one-to-one. Any other type keeps the processor's code
        // only when the transaction is ERROR with a code; an ERROR transaction without a code gets
        // ERROR_TERMINAL_ERROR.
        switch (error.getErrorType()) {
            case SERVER_TIMEOUT:
                return TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT;
            case SERVER_UNAVAILABLE:
                return TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE;
            case SERVER_AUTHENTICATION_FAILED:
                return TransactionStatusDetailsCodes.ERROR_SERVER_AUTHENTICATION_FAILED;
            case SERVER_PINNING_WITH_REMOTE_FAILED:
                return TransactionStatusDetailsCodes.ERROR_SERVER_PINNING_FAILED;
            case SERVER_INVALID_RESPONSE:
                return TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE;
            default:
                // a processor error keeps the code the processor gave the transaction
                if (transaction.getStatus() == TransactionStatus.ERROR && transaction.getStatusDetails().getCode() != null) {
                    return transaction.getStatusDetails().getCode();
                }
                return TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;
        }
    }

    /**
     * Within this class it is reached only from the finalize step's completion.
     */
    protected void notifyApproved() {
        listener.onApproved(transaction);
    }

    /**
     * Every ending other than approval arrives here, with either the transaction's own error or a
     * newly created one.
     */
    protected void notifyFailure(MposError error) {
        listener.onFailed(transaction, error);
    }

    /**
     * Ends the workflow with the transaction as it stands.
     */
    protected void notifyTransaction() {
        notifyFailure(transaction.getError());
    }

    /**
     * Hands card handling back to card resolution in the given state, for example
     * CARD_NOT_SUPPORTED from handleFallback.
     */
    protected void notifyCardState(CardWorkflowState state) {
        listener.onCardStateRequired(state);
    }

    protected void notifyPaymentDetails(DefaultPaymentDetails paymentDetails) {
        listener.onPaymentDetails(paymentDetails);
    }

    /**
     * This and the three methods below only forward to notifyCardState; none of them changes the
     * payment phase.
     */
    protected void setCardState(CardWorkflowState state) {
        notifyCardState(state);
    }

    protected void setState(CardWorkflowState state) {
        notifyCardState(state);
    }

    protected void declineWithState(CardWorkflowState state) {
        notifyCardState(state);
    }

    protected void declineWithCardState(CardWorkflowState state) {
        notifyCardState(state);
    }

    /**
     * Only this overload changes phase, which affects isAvailable; no listener is told of the
     * change.
     */
    protected void setState(PaymentPhase phase) {
        this.phase = phase;
    }

    /**
     * Result of a merchant abort: it succeeded.
     */
    protected void notifySuccess() {
        // A null abortCallback means no merchant abort was requested, so the result is dropped.
        if (abortCallback != null) {
            abortCallback.success();
        }
    }

    /**
     * Result of a merchant abort: it failed.
     */
    protected void reportFailure(MposError error) {
        if (abortCallback != null) {
            abortCallback.failure(error);
        }
    }

    /**
     * Steps ask for integrator input here through AccessoryProcessor, and the answer returns
     * through continueWithAction.
     */
    @Override
    public void requestAction(TransactionAction action, TransactionActionSupport support) {
        listener.onActionRequired(action, support);
    }

    /**
     * The response goes to the accessory's interaction and display modules first, then to the
     * running step if there is one.
     */
    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        transaction.getAccessory().getInteractionModule().continueWithAction(action, response);
        transaction.getAccessory().getDisplayModule().continueWithAction(action, response);
        if (currentStep != null) {
            currentStep.handleAction(action, response);
        }
    }

    /**
     * A merchant abort is possible until the payment is being finalized.
     */
    @Override
    public boolean isAvailable() {
        return phase == PaymentPhase.PREPAYMENT || phase == PaymentPhase.IN_PAYMENT;
    }

    /**
     * Merchant abort: stops the card on the accessory, then the transaction at the gateway.
     */
    @Override
    public void setListener(WorkflowCallback callback) {
        // Stored even when the abort is refused, so that reportFailure can deliver
        // TRANSACTION_NO_LONGER_ABORTABLE.
        abortCallback = callback;
        if (!isAvailable()) {
            reportFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }
        // ABORT is set before stopping, so a second abort request is refused with
        // TRANSACTION_NO_LONGER_ABORTABLE.
        setState(PaymentPhase.ABORT);
        if (currentStep != null) {
            currentStep.release();
        }
        // Order: the accessory modules stop, then the card-processing abort step runs, then the
        // gateway abort runs.
        transaction.getAccessory().modulesShouldAbort();
        requestDeviceAbort();
    }

    @Override
    public void reset() {
        // No merchant callback is involved here; the transaction closes as ERROR_TERMINAL_ERROR
        // through the processor abort step.
        setState(PaymentPhase.ABORT);
        if (currentStep != null) {
            currentStep.release();
        }
        abortOnDisconnect();
    }

    public void requestDeviceAbort() {
        abortOnDevice();
    }

    protected void abortOnDevice() {
        // Both outcomes of the card abort lead to abortAtGateway, so the gateway abort runs either
        // way.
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

    public void abortAtGateway() {
        // Marked merchant-aborted before the gateway step, so the step works with the final
        // status.
        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
        currentStep = new AbortTransactionWorkflow(transaction, provider, new SkipCallback() {
            @Override
            public void onSkip() {
                // The workflow listener hears the abort first, and the merchant abort callback
                // then hears success.
                notifyFailure(new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
                notifySuccess();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                // The merchant callback hears failure first; errorTransaction then rewrites the
                // status to ERROR with ERROR_TERMINAL_ERROR and closes through the error step.
                reportFailure(error);
                errorTransaction();
            }
        });
        currentStep.start();
    }

    public void abortOnDisconnect() {
        // Set up front because both outcomes of the processor abort report the same
        // ACCESSORY_ERROR, so the result never depends on that call.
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

    protected String getFormattedAmount() {
        // Uses the transaction's currency and the accessory's locale, so the transaction must
        // already have an accessory.
        return new CurrencyWrapper(transaction.getCurrency(), transaction.getAccessory().getLocale()).formatAmountWithSymbol(transaction.getAmount());
    }

    protected DefaultProvider getProvider() {
        return provider;
    }

    /**
     * The factory of the payment steps this workflow runs.
     */
    protected FragmentFactory getWorkflowState() {
        return fragmentFactory;
    }
}
