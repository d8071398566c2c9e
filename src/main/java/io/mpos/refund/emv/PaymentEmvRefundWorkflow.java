/*
 * Runs the card-present EMV flow for this refund workflow as a chain of asynchronous callbacks,
 * where each step's success listener starts the next one. It shows a processing prompt and then
 * starts the card transaction, passing a whitelist transaction counter when one is available. When
 * the card module asks, it handles application selection. On identification it checks the card
 * scheme against the provider's processing options. A supported card runs an ExecuteWorkflow step,
 * then waits for the card to be removed, then runs a FinalizeFragment whose completion approves
 * the transaction; the phase moves from IN_PAYMENT to POST_PAYMENT along the way.
 */
package io.mpos.refund.emv;

import io.mpos.internal.workflow.callbacks.CancelCallback;
import io.mpos.internal.workflow.callbacks.CompleteCallback;
import io.mpos.internal.workflow.callbacks.ContinueCallback;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FailureCallback;
import io.mpos.internal.workflow.callbacks.TransactionChangeCallback;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.payment.workflow.ExecuteWorkflow;
import io.mpos.payment.workflow.FinalizeFragment;
import io.mpos.resolvecard.CardWorkflowState;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.InteractionSelectionListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.PaymentDetailsCustomerVerificationHelper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;

/**
 * Shares the inherited transaction, provider, currentStep and phase state with PaymentWorkflow,
 * and ends flows through the abort, decline and error helpers it calls without qualification.
 */
public class PaymentEmvRefundWorkflow extends PaymentWorkflow {

    /**
     * Only hands provider and transaction to PaymentWorkflow; the flow itself begins in
     * startWorkflow.
     */
    public PaymentEmvRefundWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        super(provider, transaction);
    }

    /**
     * This is the second half of application selection: once the shopper picks an application, the
     * processing prompt must display successfully before the choice goes back to the card module;
     * a display failure errors the transaction instead.
     */
    private void displayProcessingAndContinue(final ApplicationInformation appInfo) {
        WorkflowHelper.displayTextWithPrompt(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt value) {
                continueWithAppSelection(appInfo);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorTransaction();
            }

        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void selectApplication(final List<ApplicationInformation> applications) {
        // The title is the APPLICATION_SELECTION prompt, localized to the accessory locale and
        // centered to the display's line width.
        String[] title = LocalizationServer.getInstance().getCenteredLocalizationArray(this.transaction.getAccessory().getLocale(),
                this.transaction.getAccessory().getDisplayModule().getLineWidth(), LocalizationPrompt.APPLICATION_SELECTION);

        // A failed or unanswered selection errors the transaction; a successful one goes on
        // through displayProcessingAndContinue.
        this.transaction.getAccessory().getInteractionModule().requestApplicationSelection(applications, title, new InteractionSelectionListener() {

            @Override
            public void success(Accessory accessory, List<ApplicationInformation> applications, ApplicationInformation selectedApplication) {
                displayProcessingAndContinue(selectedApplication);
            }

            @Override
            public void failure(Accessory accessory, List<ApplicationInformation> applications, MposError error) {
                errorTransaction();
            }

        });
    }

    private void continueWithAppSelection(final ApplicationInformation appInfo) {
        // Hands the chosen application back to the card module. Nothing is done on success here,
        // because this method starts no further step itself; only a failure errors the
        // transaction.
        this.transaction.getAccessory().getCardProcessingModule().continueTransactionWithAppSelection(this.transaction, appInfo, new GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {

            @Override
            public void onOperationSuccess(PaymentAccessory communicator, DefaultTransaction transaction) {
            }

            @Override
            public void onOperationFailure(PaymentAccessory communicator, MposError error) {
                errorTransaction();
            }

        });
    }

    private void runVerification() {
        // The processing prompt must display before the card transaction is started. If it fails,
        // the card is never engaged and the transaction errors with ERROR_TERMINAL_ERROR.
        WorkflowHelper.displayTextWithPrompt(this.transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt value) {
                        applyForcedCvm();
                    }

                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
                    }
                }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Starts the card transaction and maps each listener callback from the card module to the next
     * step or to a final state.
     */
    private void applyForcedCvm() {
        PaymentAccessory accessory = this.transaction.getAccessory();
        Integer transactionCounter = null;
        // The counter is optional. If the whitelist lookup throws MposRuntimeException, the
        // counter stays null and startTransaction receives null.
        try {
            transactionCounter = getProvider().getResourceHandler().getWhitelistAccessoryForAccessory(accessory).getTransactionCounter();
        } catch (MposRuntimeException e) {
            // continue without the transaction counter
        }

        // Inside this listener the parameter named transaction shadows the field. Callbacks that
        // mean the workflow's own transaction therefore spell out
        // PaymentEmvRefundWorkflow.this.transaction, while cancel and failure use the parameter.
        accessory.getCardProcessingModule().startTransaction(this.transaction, new CardProcessingStartTransactionListener() {

            @Override
            public void approved(PaymentAccessory communicator, DefaultTransaction transaction) {
                // Records the TC receipt tags and then still declines with
                // DECLINED_CARD_OR_TERMINAL_DECLINED. In this class, notifyApproved is reached
                // only through identified, evaluateCard and the later steps.
                WorkflowHelper.applyReceiptTags(
                        new PaymentDetailsIccWrapper(PaymentEmvRefundWorkflow.this.transaction.getPaymentDetails()).getDataTc(),
                        PaymentEmvRefundWorkflow.this.transaction);
                declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            @Override
            public void cancel(PaymentAccessory communicator, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason reason) {
                // AAC receipt tags come from the parameter's payment details, cast to
                // DefaultPaymentDetails.
                WorkflowHelper.applyReceiptTags(
                        new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(),
                        transaction);
                // For example, CARD_REMOVED and USER_CANCELED both abort with
                // ABORTED_SHOPPER_REMOVED_CARD, while UNKNOWN logs a warning and aborts through
                // abortTransaction with no code argument.
                switch (reason) {
                    case CARD_REMOVED:
                        abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                        break;

                    case USER_CANCELED:
                        abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                        break;

                    case UNKNOWN:
                        Log.w(PaymentEmvRefundWorkflow.class.getSimpleName(), "cancelReason == UNKNOWN");
                        abortTransaction();
                        break;
                }
            }

            @Override
            public void failure(PaymentAccessory communicator, DefaultTransaction transaction, MposError error) {
                // AAC receipt tags are recorded before the transaction errors with
                // ERROR_TERMINAL_ERROR.
                WorkflowHelper.applyReceiptTags(
                        new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(),
                        transaction);
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

            @Override
            public void onlineAuthorization(PaymentAccessory communicator, DefaultTransaction transaction) {
                // No online request is made here. The ARQC tags and the detailed customer
                // verification derived from the transaction are stored on the payment details, and
                // then the transaction is declined.
                WorkflowHelper.applyReceiptTags(
                        new PaymentDetailsIccWrapper(PaymentEmvRefundWorkflow.this.transaction.getPaymentDetails()).getDataArqc(),
                        PaymentEmvRefundWorkflow.this.transaction);
                PaymentDetailsCustomerVerificationDetailed customerVerification = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(PaymentEmvRefundWorkflow.this.transaction);
                ((DefaultPaymentDetails) PaymentEmvRefundWorkflow.this.transaction.getPaymentDetails()).setCustomerVerificationDetailed(customerVerification);
                declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            @Override
            public void declined(PaymentAccessory communicator, DefaultTransaction transaction) {
                WorkflowHelper.applyReceiptTags(
                        new PaymentDetailsIccWrapper(PaymentEmvRefundWorkflow.this.transaction.getPaymentDetails()).getDataAac(),
                        PaymentEmvRefundWorkflow.this.transaction);
                declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            @Override
            public void emvError(PaymentAccessory communicator, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType error, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                // EMV errors go, together with their fallback status, to the inherited
                // handleFallback.
                handleFallback(error, fallbackStatus);
            }

            @Override
            public void pinUpdate(PaymentAccessory communicator, DefaultTransaction transaction, PinInformation pinInformation, String[] localizationArray) {
                // Only pinInformation is used for the PIN prompt; localizationArray is ignored.
                WorkflowHelper.displayPinPrompt(communicator, pinInformation);
            }

            @Override
            public void alternativeCard(PaymentAccessory communicator, DefaultTransaction transaction, AbstractCardProcessingModule.CardType nextCardType, MagstripeInformation magstripeInformation) {
            }

            @Override
            public boolean continueAfterIdentification(PaymentAccessory communicator, DefaultTransaction transaction) {
                // Returns false for every card; this class moves on from the identified callback
                // instead.
                return false;
            }

            @Override
            public void identified(PaymentAccessory communicator, DefaultTransaction transaction) {
                Log.t(PaymentEmvRefundWorkflow.class.getSimpleName(), "got identified callback, now evaluating card");
                // ARQC tags are applied as soon as the card is identified, before the scheme check
                // in evaluateCard decides whether the flow goes on.
                WorkflowHelper.applyReceiptTags(
                        new PaymentDetailsIccWrapper(PaymentEmvRefundWorkflow.this.transaction.getPaymentDetails()).getDataArqc(),
                        PaymentEmvRefundWorkflow.this.transaction);
                evaluateCard();
            }

            @Override
            public void appSelection(PaymentAccessory communicator, DefaultTransaction transaction, List<ApplicationInformation> applicationInformationList) {
                // Selection runs through selectApplication, then displayProcessingAndContinue,
                // then continueWithAppSelection.
                selectApplication(applicationInformationList);
            }

        }, transactionCounter);
    }

    private void evaluateCard() {
        Log.d(PaymentEmvRefundWorkflow.class.getSimpleName(), "evaluateCard");
        // The processing options come from the transaction's provider, cast to DefaultProvider.
        ProcessingOptionsContainer processingOptionsContainer = ((DefaultProvider) this.transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) this.transaction.getPaymentDetails();
        // For example, a scheme and source pair that the container reports as supported gets CVM
        // NONE and enters runCardPaymentStep. Any other pair declines with CARD_NOT_SUPPORTED, and
        // no later step runs.
        if (processingOptionsContainer.isSchemeSupported(paymentDetails.getScheme(), paymentDetails.getSource())) {
            paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.NONE);
            runCardPaymentStep();
        } else {
            declineWithState(CardWorkflowState.CARD_NOT_SUPPORTED);
        }
    }

    private void runCardPaymentStep() {
        // The phase becomes IN_PAYMENT before ExecuteWorkflow is built.
        setState(PaymentPhase.IN_PAYMENT);

        // The step receives this workflow as its owner. Continue leads to card removal and cancel
        // declines. Failure and error both turn the MposError into a status code through
        // mapErrorToStatus, and transaction changes are ignored.
        this.currentStep = new ExecuteWorkflow(this.transaction, this.provider, PaymentEmvRefundWorkflow.this, new ContinueCallback() {

            @Override
            public void onContinue() {
                promptCardRemoval();
            }

        }, new CancelCallback() {

            @Override
            public void onCancel() {
                declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

        }, new FailureCallback() {

            @Override
            public void onFailure(MposError error) {
                errorWithCode(PaymentEmvRefundWorkflow.this.mapErrorToStatus(error, PaymentEmvRefundWorkflow.this.transaction));
            }

        }, new TransactionChangeCallback() {

            @Override
            public void onTransactionChanged(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {
            }

        }, new ErrorCallback() {

            @Override
            public void onError(MposError error) {
                errorWithCode(PaymentEmvRefundWorkflow.this.mapErrorToStatus(error, PaymentEmvRefundWorkflow.this.transaction));
            }

        });

        // The step is stored in currentStep before start, so the field already refers to it while
        // it runs.
        this.currentStep.start();
    }

    private void promptCardRemoval() {
        setState(PaymentPhase.POST_PAYMENT);

        AbstractPaymentAccessory accessory = this.transaction.getAccessory();

        // Listeners see AWAITING_CARD_REMOVAL before the prompt is shown.
        this.transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);

        // The REMOVE_CARD_WITH_STATUS prompt is filled with the current status details code. Only
        // a successful display starts waiting for removal; a display failure errors with
        // ERROR_TERMINAL_ERROR.
        WorkflowHelper.displayStatusWithPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt value) {
                waitForCardRemoval();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

        }, LocalizationPrompt.REMOVE_CARD_WITH_STATUS, this.transaction.getStatusDetails().getCode());
    }

    private void waitForCardRemoval() {
        // Sets POST_PAYMENT again, the same value its caller already set.
        setState(PaymentPhase.POST_PAYMENT);
        AbstractCardProcessingModule cardProcessingModule = this.transaction.getAccessory().getCardProcessingModule();

        // A successful removal moves on to finalization. Any cancel during the wait aborts with
        // ABORTED_MERCHANT_ABORTED, whatever the cancel reason, and a failure errors with
        // ERROR_TERMINAL_ERROR.
        cardProcessingModule.detectCardRemoval(new CardProcessingRemoveCardListener() {

            @Override
            public void cancel(PaymentAccessory communicator, AbstractCardProcessingModule.CancelReason cancelReason) {
                abortWithCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
            }

            @Override
            public void failure(PaymentAccessory communicator, MposError error) {
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

            @Override
            public void success(PaymentAccessory communicator) {
                runPostPaymentStep();
            }

        });
    }

    private void runPostPaymentStep() {
        setState(PaymentPhase.POST_PAYMENT);

        // FinalizeFragment runs only after the card has been removed. Completion approves the
        // transaction, while cancel and error end it through declineTransaction and
        // errorTransaction without specific status codes.
        this.currentStep = new FinalizeFragment(this.transaction, this.provider, PaymentEmvRefundWorkflow.this, new CompleteCallback() {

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

        // As in runCardPaymentStep, currentStep is set before start.
        this.currentStep.start();
    }

    @Override
    protected void startWorkflow() {
        // Cancels any pending idle-screen timeout on the display before the flow starts.
        this.transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) this.transaction.getPaymentDetails();
        // Customer verification starts as NONE; evaluateCard sets it again for supported cards.
        paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.NONE);
        runVerification();
    }

}
