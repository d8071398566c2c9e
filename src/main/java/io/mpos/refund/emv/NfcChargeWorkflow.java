package io.mpos.refund.emv;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.options.ProcessingOptions;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.internal.workflow.callbacks.CancelCallback;
import io.mpos.internal.workflow.callbacks.ContinueCallback;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FailureCallback;
import io.mpos.internal.workflow.callbacks.SkipCallback;
import io.mpos.internal.workflow.callbacks.TransactionChangeCallback;
import io.mpos.internal.workflow.callbacks.VerificationCallback;
import io.mpos.resolvecard.CardWorkflowState;
import io.mpos.payment.workflow.ExecuteWorkflow;
import io.mpos.payment.workflow.OnDeviceWorkflow;
import io.mpos.payment.workflow.SignatureFragment;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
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

public class NfcChargeWorkflow extends PaymentWorkflow {

    private boolean decisionMade;

    public NfcChargeWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        super(provider, transaction);
    }

    private void voidApprovedOffline() {
        Log.d("NFCChargeWorkflow", "Transaction falsely approved offline. Voiding transaction");

        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        WorkflowHelper.applyReceiptTags(paymentDetailsIccWrapper.getDataTc(), transaction);

        errorWithCode(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE);
    }

    private void declineOffline() {
        WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
        declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
    }

    private void retryWaitingForCard() {
        setCardState(CardWorkflowState.WAITING_FOR_CARD);
    }

    private void declineOrWaitForCard() {
        if (transaction.getPaymentDetails().getScheme() == PaymentDetailsScheme.MASTERCARD || transaction.getPaymentDetails().getScheme() == PaymentDetailsScheme.MAESTRO) {
            setCardState(CardWorkflowState.WAITING_FOR_CARD);
        } else {
            WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
            declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    private void goOnline() {
        Log.d("NFCChargeWorkflow", "going online");
        decisionMade = true;
        transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.ONLINE);
        WorkflowHelper.ensureTerminalVerificationResults(transaction.getPaymentDetails());
        WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataArqc(), transaction);

        PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(transaction);
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(customerVerificationDetailed);

        startInPayment();
    }

    private void presentCompletion() {
        WorkflowHelper.displayStatusWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                waitThenFinish();
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode());
    }

    private void waitThenFinish() {
        Task.callInBackground(new Callable<Void>() {

            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(2000);
                startApproval();
                return null;
            }
        });
    }

    private void applyRequiredCvm() {
        ProcessingOptionsContainer processingOptionsContainer = ((DefaultProvider) transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer();
        DefaultPaymentDetails paymentDetails = ((DefaultPaymentDetails) transaction.getPaymentDetails());
        if (processingOptionsContainer.usesDefaultCvm(paymentDetails.getScheme(),
                paymentDetails.getSource())) {
            Log.t("NFCChargeWorkflow", "Server requires DEFAULT CVM for scheme " + paymentDetails.getScheme() + " using source " + paymentDetails.getSource());
        } else {
            ProcessingOptions.CvmType cvmFromServer = processingOptionsContainer
                    .getCvm(paymentDetails.getScheme(),
                            paymentDetails.getSource());

            Log.t("NFCChargeWorkflow", "Server forces " + cvmFromServer + " as CVM for scheme " + paymentDetails.getScheme() + " using source " + paymentDetails.getSource());
            switch (cvmFromServer) {
                case NONE:
                    paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.NONE);
                    break;
                case SIGNATURE:
                    if (paymentDetails.getCustomerVerification() == PaymentDetailsCustomerVerification.PIN) {
                        paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE);
                    } else {
                        paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.SIGNATURE);
                    }
                    break;
                default:
                    Log.t("NFCChargeWorkflow", "cannot force CVM to " + cvmFromServer + ", using DEFAULT one for now");
                    break;
            }
        }
    }

    private void restartWithTransaction(DefaultTransaction transaction, boolean currentIsRetry) {
        if (transaction == null) {
            transaction = this.transaction;
        }
        currentStep = new OnDeviceWorkflow(transaction, currentIsRetry, provider, this, new SkipCallback() {

            @Override
            public void onSkip() {
            }
        }, new ErrorCallback() {

            @Override
            public void onError(MposError error) {
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        });
        currentStep.start();
    }

    private void handleOnlineApproval() {
        Log.d("NFCChargeWorkflow", "Transaction approved online. Executing post payment workflow");
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        if (transaction.getStatus() != TransactionStatus.PENDING) {
            WorkflowHelper.applyReceiptTags(paymentDetailsIccWrapper.getDataAac(), transaction);
            declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        } else {
            WorkflowHelper.applyReceiptTags(paymentDetailsIccWrapper.getDataTc(), transaction);
            startPostPayment();
        }
    }

    protected void handlePinUpdate(final PaymentAccessory accessory, final DefaultTransaction transaction, PinInformation pinInformation) {
        if (!TransactionState.AWAITING_PIN.equals(transaction.getState())) {
            transaction.setState(TransactionState.AWAITING_PIN);
        }
        WorkflowHelper.displayPinPrompt(accessory, pinInformation);
    }

    void handleAlternativeCard(AbstractCardProcessingModule.CardType cardType, MagstripeInformation information) {
        if (!decisionMade) {
            switch (cardType) {
                case MAGSTRIPE:
                    startMagstripeTransaction(information);
                    break;
                case ICC:
                    handleMagstripeFallback();
                    break;
                case EMV:
                    handleEmvCard();
                    break;
                case UNKNOWN:
                    Log.e("NFCChargeWorkflow", "UNKNOWN cardType presented");
                    break;
            }
        }
    }

    @Override
    protected void handleFallback(AbstractCardProcessingModule.EmvErrorType errorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(false);
        if (errorType == AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED) {
            setCardState(CardWorkflowState.WAITING_FOR_CARD);
            return;
        } else if (errorType == AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_REQUIRED) {
            setCardState(CardWorkflowState.WAITING_FOR_CARD_ICC_ONLY);
            return;
        } else if (errorType == AbstractCardProcessingModule.EmvErrorType.CARD_NOT_SUPPORTED) {
            notifyTransaction();
        } else {
            setCardState(CardWorkflowState.CARD_NOT_SUPPORTED);
        }
    }

    void startMagstripeTransaction(MagstripeInformation magstripeInformation) {
        DefaultPaymentDetails details = new DefaultPaymentDetails();
        details.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(details);
        magstripeWrapper.setMagstripeInformation(magstripeInformation);
        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(magstripeInformation.getMaskedAccountNumber());
        magstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));
        details.setScheme(scheme);
        notifyPaymentDetails(details);
    }

    protected void handleTerminalError(DefaultTransaction transaction) {
        WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
        errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
    }

    protected void handleCancel(DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
        WorkflowHelper.applyReceiptTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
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
        Log.i("NFCChargeWorkflow", "starting...");

        decisionMade = false;
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        runVerification();
    }

    @Override
    protected void startInPayment() {
        setState(PaymentPhase.IN_PAYMENT);
        currentStep = new ExecuteWorkflow(transaction, provider, this, new ContinueCallback() {
            @Override
            public void onContinue() {
                continueAuthorization(true);
            }
        }, new CancelCallback() {
            @Override
            public void onCancel() {
                restartWithTransaction(null, true);
            }
        }, new FailureCallback() {
            @Override
            public void onFailure(MposError error) {
                errorWithCode(mapErrorToStatus(error, transaction));
            }
        }, new TransactionChangeCallback() {
            @Override
            public void onTransactionChanged(DefaultTransaction fromTransaction, DefaultTransaction toTransaction) {
                Log.d("NFCChargeWorkflow", "got transaction replacement from backend,acting accordingly");
                Log.d("NFCChargeWorkflow", "replacement transaction:" + toTransaction);
                NfcChargeWorkflow.this.transaction.getFlags().setTransactionGeneration(TransactionFlags.TransactionGeneration.REPLACEMENT);
                NfcChargeWorkflow.this.transaction.getAccessory().getCardProcessingModule().setNewTransaction(toTransaction);
                restartWithTransaction(toTransaction, true);
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                errorWithCode(mapErrorToStatus(error, transaction));
            }
        });

        currentStep.start();
    }

    @Override
    protected void startPostPayment() {
        setState(PaymentPhase.POST_PAYMENT);

        applyRequiredCvm();
        if (!WorkflowHelper.requiresSignature(transaction)) {
            startApproval();
        } else {
            currentStep = new SignatureFragment(transaction, provider, this, new VerificationCallback() {
                @Override
                public void onVerified(boolean verified) {
                    if (verified) {
                        Log.d("NFCChargeWorkflow", "signature verified, we continue now");

                        presentCompletion();
                    } else {
                        Log.d("NFCChargeWorkflow", "signature was NOT verified, aborting now");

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
    }

    void runVerification() {
        transaction.propagateStateChange(TransactionState.AWAITING_CARD);

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                applyForcedCvm();
            }
        }, LocalizationPrompt.PRESENT_CARD, getFormattedAmount());
    }

    void applyForcedCvm() {
        transaction.getAccessory().getCardProcessingModule().startNFCTransaction(transaction, new CardProcessingStartTransactionListener() {
            @Override
            public void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
                handleAlternativeCard(cardType, magstripeInformation);
            }

            @Override
            public void appSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction, List<ApplicationInformation> applicationInformations) {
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
                return ((DefaultProvider)transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer().isSchemeSupported(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource());
            }

            @Override
            public void declined(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                handleDeclined();
            }

            @Override
            public void emvError(PaymentAccessory paymentAccessory, DefaultTransaction transaction, final AbstractCardProcessingModule.EmvErrorType errorType, final AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                Task.callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() throws InterruptedException {
                        Thread.sleep(1000);
                        handleFallback(errorType, fallbackStatus);
                        return null;
                    }
                });
            }

            @Override
            public void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError mposError) {
                handleTerminalError(transaction);
            }

            @Override
            public void identified(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                setCardState(CardWorkflowState.CARD_NOT_SUPPORTED);
            }

            @Override
            public void onlineAuthorization(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                goOnline();
            }

            @Override
            public void pinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction transaction, PinInformation pinInformation, String[] strings) {
                handlePinUpdate(paymentAccessory, transaction, pinInformation);
            }
        });
    }

    void handleApproved() {
        decisionMade = true;

        if (transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE) {
            handleOnlineApproval();
        } else {
            voidApprovedOffline();
        }
    }

    void handleDeclined() {
        Log.d("NFCChargeWorkflow", "Transaction declined");
        decisionMade = true;
        if (transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE) {
            if (transaction.getFlags().getTransactionGeneration() == TransactionFlags.TransactionGeneration.REPLACEMENT) {
                retryWaitingForCard();
            } else {
                declineOffline();
            }
        } else {
            declineOrWaitForCard();
        }
    }

    void handleEmvCard() {
        DefaultPaymentDetails details = new DefaultPaymentDetails();
        details.setSource(PaymentDetailsSource.ICC);
        notifyPaymentDetails(details);
    }

    void handleMagstripeFallback() {
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.UNKNOWN);
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);
        setCardState(CardWorkflowState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
    }


}
