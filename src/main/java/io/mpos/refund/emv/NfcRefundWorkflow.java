/*
 * Drives a contactless refund from card presentation to completion. startWorkflow resets state and
 * shows the present-card prompt. Once the prompt is confirmed, runVerification starts the NFC
 * read, and the reader's listener callbacks route into the handle methods. Declined,
 * online-authorization and offline-approved outcomes pass through checkCardSupported into
 * startInPayment, whose ExecuteWorkflow ends in completeTransaction; an online approval instead
 * goes straight to startApproval if the transaction is still pending. The contactlessDetected flag
 * and the transaction's approval type are the shared state these steps read and write.
 */
package io.mpos.refund.emv;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.internal.workflow.callbacks.CancelCallback;
import io.mpos.internal.workflow.callbacks.ContinueCallback;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FailureCallback;
import io.mpos.internal.workflow.callbacks.TransactionChangeCallback;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.payment.workflow.ExecuteWorkflow;
import io.mpos.resolvecard.CardWorkflowState;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.PaymentDetailsCustomerVerificationHelper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Refund variant of PaymentWorkflow; the inherited transaction, provider and currentStep, and the
 * decline, abort, error and approval helpers, carry the outcome of each path.
 */
public class NfcRefundWorkflow extends PaymentWorkflow {

    /**
     * Set true by handleApproved, handleDeclined and handleOnlineAuthorization once the reader
     * reports an EMV outcome, and reset in startWorkflow. While it is true, handleAlternativeCard
     * ignores later card-type reports, so another reading cannot replace the contactless result.
     */
    private boolean contactlessDetected;

    public NfcRefundWorkflow(final DefaultProvider provider,
                             final DefaultTransaction transaction) {
        super(provider, transaction);
    }

    /**
     * Reached from handleApproved only when the approval type is ONLINE, after the caller has
     * already applied the same TC tags. The status must still be PENDING: PENDING continues to
     * startApproval, and any other status is declined as card-or-terminal declined without running
     * the execute step.
     */
    private void handleOnlineApproved() {
        Log.d("NFCRefundWorkflow", "Transaction approved online. Executing post payment workflow");
        WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper(transaction.getPaymentDetails()).getDataTc(), transaction);

        if (transaction.getStatus() != TransactionStatus.PENDING) {
            declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        } else {
            startApproval();
        }
    }

    /**
     * Approved card on the offline path: the approval type is forced to OFFLINE and the receipt
     * takes its tags from the ARQC data rather than the TC. The refund then continues through the
     * card-support check into execution.
     */
    private void voidOfflineApproval() {
        Log.d("NFCRefundWorkflow", "Transaction falsely approved offline. Voiding transaction");
        transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
        WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper(transaction.getPaymentDetails()).getDataArqc(), transaction);
        checkCardSupported();
    }

    /**
     * A declined card does not stop the refund here; it still goes through checkCardSupported into
     * execution.
     */
    private void handleDeclined() {
        contactlessDetected = true;
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        WorkflowHelper.applyReceiptTags(paymentDetailsIccWrapper.getDataAac(), transaction);
        // An approval type already set to ONLINE is kept; any other becomes OFFLINE, which later
        // makes completeTransaction show the completed status instead of calling
        // continueAuthorization.
        if (!transaction.getFlags().getApprovalType().equals(TransactionFlags.ApprovalType.ONLINE)) {
            transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
        }
        // Copies the AAC into the ARQC slot so that anything reading the ARQC data afterwards gets
        // the decline cryptogram's content.
        paymentDetailsIccWrapper.setDataArqc(paymentDetailsIccWrapper.getDataAac());
        checkCardSupported();
    }

    /**
     * Marks the refund for online handling: approval type ONLINE, ARQC receipt tags, and detailed
     * customer verification derived from the transaction, all before the support check.
     */
    private void handleOnlineAuthorization() {
        contactlessDetected = true;
        transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.ONLINE);
        WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataArqc(), transaction);
        PaymentDetailsCustomerVerificationDetailed detailed = PaymentDetailsCustomerVerificationHelper
                .getCustomerVerificationDetailed(transaction);
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(detailed);
        // checkCardSupported then sets the plain customer verification to NONE through a separate
        // setter, leaving the detailed value written above in place.
        checkCardSupported();
    }

    /**
     * Gate before execution: the provider's processing options must support the card's scheme for
     * its source. If not, the refund is declined with CARD_NOT_SUPPORTED and stops; otherwise
     * customer verification becomes NONE and startInPayment runs. The cast requires the
     * transaction's provider to be a DefaultProvider.
     */
    private void checkCardSupported()  {
        if (!((DefaultProvider) transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer().isSchemeSupported(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource())) {
            declineWithCardState(CardWorkflowState.CARD_NOT_SUPPORTED);
            return;
        }

        ((DefaultPaymentDetails)transaction.getPaymentDetails()).setCustomerVerification(PaymentDetailsCustomerVerification.NONE);
        startInPayment();
    }

    private void delayedFinish() {
        // Runs on a Bolts background thread, so startApproval is called off the caller's thread
        // after a fixed 2000 ms pause. An interrupt during the sleep throws out of the callable,
        // and startApproval is then not called.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(2000);
                startApproval();
                return null;
            }
        });
    }

    /**
     * The reader reported a card that is not being read contactlessly. MAGSTRIPE builds magstripe
     * payment details from the swipe data. ICC sets the fallback flag and declines with the
     * magstripe-fallback card state. EMV submits ICC-source details. UNKNOWN only logs, so this
     * call triggers no next step.
     */
    private void handleAlternativeCard(final AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
        if (contactlessDetected) {
            Log.t("NFCRefundWorkflow", "Skipping alternative card detection. We already have a contactless card");
            return;
        }
        switch (cardType) {
            case MAGSTRIPE:
                startMagstripeTransaction(magstripeInformation);
                break;
            case ICC:
                handleMagstripeFallback();
                break;
            case EMV:
                applyForcedCvm();
                break;
            case UNKNOWN:
                Log.e("NFCRefundWorkflow", "UNKNOWN cardType presented");
                break;
        }
    }

    /**
     * Moves the transaction to AWAITING_EXECUTION and shows the present-card prompt with the
     * formatted amount. The NFC read starts only after the accessory confirms the text; a display
     * failure ends in a terminal error. With no accessory, WorkflowHelper skips the display and
     * neither callback fires.
     */
    private void presentCard() {
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt param) {
                runVerification();
            }
        }, LocalizationPrompt.PRESENT_CARD, getFormattedAmount());

    }

    private void handleApproved() {
        contactlessDetected = true;
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        // TC tags are applied before branching. In this class only handleOnlineAuthorization sets
        // ONLINE, so without it the OFFLINE default from startWorkflow sends the flow to
        // voidOfflineApproval.
        WorkflowHelper.applyReceiptTags(paymentDetailsIccWrapper.getDataTc(), transaction);
        if (transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE) {
            handleOnlineApproved();
        } else {
            voidOfflineApproval();
        }
    }

    protected void handlePinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction, PinInformation pinInformation) {
        // The state is written only when it differs, so repeated PIN updates leave an AWAITING_PIN
        // state untouched while the prompt is redrawn on every update.
        if (!TransactionState.AWAITING_PIN.equals(defaultTransaction.getState())) {
            defaultTransaction.setState(TransactionState.AWAITING_PIN);
        }
        WorkflowHelper.displayPinPrompt(paymentAccessory, pinInformation);
    }

    /**
     * Builds new payment details for a swiped card instead of editing the transaction's own:
     * source MAGNETIC_STRIPE, a scheme derived from the masked account number, and that scheme's
     * name. These are then handed to notifyPaymentDetails.
     */
    void startMagstripeTransaction(MagstripeInformation magstripeInformation) {
        DefaultPaymentDetails choosenDetails = new DefaultPaymentDetails();
        choosenDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(choosenDetails);
        magstripeWrapper.setMagstripeInformation(magstripeInformation);
        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(magstripeInformation.getMaskedAccountNumber());
        magstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));
        choosenDetails.setScheme(scheme);
        notifyPaymentDetails(choosenDetails);
    }

    /**
     * The reader's MposError is not passed in, so every failure records the AAC tags and maps to
     * ERROR_TERMINAL_ERROR.
     */
    protected void handleFailure(DefaultTransaction transaction) {
        WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
        errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
    }

    protected void handleCancel(DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
        WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
        // USER_CANCELED maps to shopper aborted and NFC_TIMED_OUT to present-card timed out. Any
        // other reason, including null because equals is called on the constant, maps to shopper
        // removed card.
        if (AbstractCardProcessingModule.CancelReason.USER_CANCELED.equals(cancelReason)) {
            abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        } else if (AbstractCardProcessingModule.CancelReason.NFC_TIMED_OUT.equals(cancelReason)) {
            abortWithCode(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT);
        } else {
            abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
        }
    }

    @Override
    protected void startWorkflow() {
        Log.i("NFCRefundWorkflow", "starting...");
        // Per-run reset: clearing the flag lets alternative-card reports be honoured again, and
        // OFFLINE stays the approval type unless an online authorization arrives.
        contactlessDetected = false;
        transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        presentCard();
    }

    @Override
    protected void startInPayment() {
        // Enters IN_PAYMENT and stores the ExecuteWorkflow in currentStep before starting it.
        // Continue and cancel both lead to completeTransaction, so a cancelled execution still
        // finishes through the same offline/online branch. Failure and error are mapped through
        // mapErrorToStatus into an error code, and transaction-change notifications are ignored.
        setState(PaymentPhase.IN_PAYMENT);

        currentStep = new ExecuteWorkflow(transaction, provider, this, new ContinueCallback() {
            @Override
            public void onContinue() {
                completeTransaction();
            }
        }, new CancelCallback() {
            @Override
            public void onCancel() {
                completeTransaction();
            }
        }, new FailureCallback() {
            @Override
            public void onFailure(MposError error) {
                errorWithCode(mapErrorToStatus(error, transaction));
            }
        }, new TransactionChangeCallback() {
            @Override
            public void onTransactionChanged(DefaultTransaction updatedTransaction, DefaultTransaction moreRecentTransaction) {
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                errorWithCode(mapErrorToStatus(error, transaction));
            }
        });

        currentStep.start();
    }

    void runVerification() {
        // Each listener callback forwards to a handler. appSelection has an empty body, so an
        // application-selection request gets no reply from here, and continueAfterIdentification
        // always returns true.
        transaction.getAccessory().getCardProcessingModule().startNFCTransaction(transaction,
                new CardProcessingStartTransactionListener() {
                    @Override
                    public void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
                        handleAlternativeCard(cardType, magstripeInformation);
                    }

                    @Override
                    public void appSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction, List<ApplicationInformation> applications) {
                    }

                    @Override
                    public void approved(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                        handleApproved();
                    }

                    @Override
                    public void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
                        handleCancel(transaction, cancelReason);
                    }

                    @Override
                    public boolean continueAfterIdentification(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                        return true;
                    }

                    @Override
                    public void declined(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                        handleDeclined();
                    }

                    @Override
                    public void emvError(PaymentAccessory paymentAccessory, DefaultTransaction transaction, final AbstractCardProcessingModule.EmvErrorType errorType, final AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                        // handle the error after a short delay in the background
                        Task.callInBackground(new Callable<Void>() {
                            @Override
                            public Void call() throws InterruptedException {
                                // The 1000 ms pause is fixed; an interrupt throws out of the
                                // callable before handleFallback runs.
                                Thread.sleep(1000);
                                handleFallback(errorType, fallbackStatus);
                                return null;
                            }
                        });
                    }

                    @Override
                    public void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError mposError) {
                        handleFailure(transaction);
                    }

                    @Override
                    public void identified(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                        // Identification ends the refund here: AAC tags are recorded and the
                        // transaction errors as a terminal error.
                        WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
                        errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
                    }

                    @Override
                    public void onlineAuthorization(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                        handleOnlineAuthorization();
                    }

                    @Override
                    public void pinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction transaction, PinInformation pinInformation, String[] strings) {
                        handlePinUpdate(paymentAccessory, transaction, pinInformation);
                    }
                }

        );
    }

    /**
     * Passes new payment details that carry only source ICC to notifyPaymentDetails; scheme and
     * every other field stay unset.
     */
    void applyForcedCvm () {
        DefaultPaymentDetails choosenDetails = new DefaultPaymentDetails();
        choosenDetails.setSource(PaymentDetailsSource.ICC);

        notifyPaymentDetails(choosenDetails);
    }

    /**
     * Handles a magstripe fallback from contactless reader.
     */
    void handleMagstripeFallback () {
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);

        // The fallback flag is written to the transaction's own payment details first, so it is
        // already set when declineWithCardState runs.
        declineWithCardState(CardWorkflowState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
    }

    void completeTransaction () {

        // Final branch after execution. OFFLINE, the startWorkflow default, shows the completed
        // status and later calls startApproval. Any other type, for example ONLINE after
        // handleOnlineAuthorization, calls continueAuthorization(true).
        if (transaction.getFlags().getApprovalType().equals(TransactionFlags.ApprovalType.OFFLINE)) {
            showCompletedStatus();
        } else {
            continueAuthorization(true);
        }
    }

    void showCompletedStatus () {
        // Shows COMPLETED_WITH_STATUS filled with the transaction's current status-details code.
        // On success, delayedFinish waits 2000 ms before startApproval; on display failure the
        // refund errors as a terminal error.
        WorkflowHelper.displayStatusWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt completed) {
                delayedFinish();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError e) {
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode());
    }
}
