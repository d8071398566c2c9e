package io.mpos.refund.emv;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.resolvecard.CardWorkflowState;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessListener;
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
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;

public class PaymentEmvChargeWorkflow extends PaymentWorkflow {

    public PaymentEmvChargeWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        super(provider, transaction);
    }

    /**
     * A "processing" prompt is shown first and the chosen application is passed to the card only
     * after the prompt succeeded.
     */
    private void selectApplication(final ApplicationInformation appInfo) {
        WorkflowHelper.displayTextWithPrompt(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorTransaction();
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt shownPrompt) {
                continueWithAppSelection(appInfo);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Shows the centred, localised application-selection prompt sized to the display's line width
     * and lets the shopper pick an application; a failed selection errors the transaction.
     */
    private void requestApplicationSelection2(List<ApplicationInformation> applicationInformations) {
        final String[] applicationSelectionText = LocalizationServer.getInstance().getCenteredLocalizationArray(
                this.transaction.getAccessory().getLocale(), this.transaction.getAccessory().getDisplayModule().getLineWidth(),
                LocalizationPrompt.APPLICATION_SELECTION);

        this.transaction.getAccessory().getInteractionModule().requestApplicationSelection(applicationInformations, applicationSelectionText,
                new InteractionSelectionListener() {
                    @Override
                    public void success(Accessory accessory, List<ApplicationInformation> options, ApplicationInformation choice) {
                        selectApplication(choice);
                    }

                    @Override
                    public void failure(Accessory accessory, List<ApplicationInformation> applicationInformations, MposError error) {
                        errorTransaction();
                    }
                });
    }

    /**
     * A successful continuation needs no action here; further progress arrives through the
     * startTransaction listener callbacks.
     */
    private void continueWithAppSelection(final ApplicationInformation appInfo) {
        this.transaction.getAccessory().getCardProcessingModule().continueTransactionWithAppSelection(this.transaction, appInfo, new
                GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {
                    @Override
                    public void onOperationSuccess(PaymentAccessory accessory, DefaultTransaction transaction) {
                    }

                    @Override
                    public void onOperationFailure(PaymentAccessory accessory, MposError error) {
                        errorTransaction();
                    }
                });
    }


    /**
     * Marks the transaction AWAITING_EXECUTION and shows the "processing" prompt before the card
     * transaction starts; if the prompt cannot be shown the transaction ends as a terminal error
     * and no card processing begins.
     */
    private void runVerification() {
        AbstractPaymentAccessory accessory = this.transaction.getAccessory();
        this.transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        WorkflowHelper.displayTextWithPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt shownPrompt) {
                applyForcedCvm();
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Starts the EMV transaction on the card processing module and maps every card event to a
     * workflow outcome. The whitelist transaction counter is optional: if the lookup throws
     * MposRuntimeException, startTransaction receives null.
     */
    private void applyForcedCvm() {
        final PaymentAccessory accessory = this.transaction.getAccessory();
        Integer aidCounter = null;
        try {
            aidCounter = getProvider().getResourceHandler().getWhitelistAccessoryForAccessory(accessory).getTransactionCounter();
        } catch (MposRuntimeException e) {
            // no transaction counter available, start without one
        }

        CardProcessingStartTransactionListener listener = new CardProcessingStartTransactionListener() {

            /**
             * Handler for the <b><i>alternativeCard</i></b> event.
             *
             * @param type
             * @param information
             * @see io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener#alternativeCard(PaymentAccessory, DefaultTransaction, AbstractCardProcessingModule.CardType, MagstripeInformation)
             */
            @Override
            public void alternativeCard(PaymentAccessory accessory, DefaultTransaction transaction,
                                        AbstractCardProcessingModule.CardType type, MagstripeInformation information) {
                // alternative cards are not handled in this workflow
            }

            /**
             * Handler for the <b><i>appSelection</i></b> event.
             *
             * @param accessory
             * @param transaction
             * @param appInfos
             * @see io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener#appSelection(PaymentAccessory, DefaultTransaction,
             * List)
             */
            @Override
            public void appSelection(PaymentAccessory accessory, DefaultTransaction transaction, List<ApplicationInformation> appInfos) {
                requestApplicationSelection2(appInfos);
            }

            /**
             * Handler for the <b><i>approved</i></b> event.
             *
             * @param accessory
             * @param transaction
             * @see io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener#approved(PaymentAccessory, DefaultTransaction)
             */
            @Override
            public void approved(final PaymentAccessory accessory, final DefaultTransaction transaction) {
                // The "approved" event is not taken at face value: only a transaction still
                // PENDING completes; any other status is treated as a card or terminal decline,
                // and receipt tags are then taken from the AAC data instead of the TC data.
                final PaymentDetailsIccWrapper pdiw = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());

                if (transaction.getStatus() != TransactionStatus.PENDING) {
                    WorkflowHelper.applyReceiptTags(pdiw.getDataAac(), transaction);
                    declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);

                } else {
                    WorkflowHelper.applyReceiptTags(pdiw.getDataTc(), transaction);
                    // A PENDING approval continues to post-payment only after the card has been
                    // removed.
                    completeAfterRemoval();
                }
            }

            /**
             * Handler for the <b><i>cancel</i></b> event.
             *
             * @param accessory
             * @param transaction
             * @param cancelReason
             * @see io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener#cancel(PaymentAccessory, DefaultTransaction, AbstractCardProcessingModule.CancelReason)
             */
            @Override
            public void cancel(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
                final PaymentDetailsIccWrapper pdiw = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                // Receipt tags from the AAC are applied before the abort so the receipt of a
                // cancelled transaction still carries the cryptogram data.
                WorkflowHelper.applyReceiptTags(pdiw.getDataAac(), transaction);
                // Any CancelReason not listed here leaves the transaction untouched; UNKNOWN is
                // logged and aborted without a specific status code.
                switch (cancelReason) {
                    case CARD_REMOVED:
                        abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                        break;
                    case USER_CANCELED:
                        abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                        break;
                    case UNKNOWN:
                        Log.w("PaymentEmvChargeWorkflow", "cancelReason == UNKNOWN");
                        abortTransaction();
                        break;
                }
            }

            /**
             * Handler for the <b><i>continueAfterIdentification</i></b> event.
             *
             * @param paymentAccessory
             * @param defaultTransaction
             * @return
             * @see io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener#continueAfterIdentification(PaymentAccessory, DefaultTransaction)
             */
            @Override
            public boolean continueAfterIdentification(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {
                // Identification continues only when the processing options support this scheme
                // and source; otherwise the module is told to stop.
                return ((DefaultProvider) defaultTransaction.getProvider()).getResourceHandler().getProcessingOptionsContainer().isSchemeSupported(defaultTransaction.getPaymentDetails().getScheme(), defaultTransaction.getPaymentDetails().getSource());
            }

            /**
             * Handler for the <b><i>declined</i></b> event.
             *
             * @param accessory
             * @param transaction
             * @see io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener#declined(PaymentAccessory, DefaultTransaction)
             */
            @Override
            public void declined(PaymentAccessory accessory, DefaultTransaction transaction) {
                final PaymentDetailsIccWrapper pdiw = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                WorkflowHelper.applyReceiptTags(pdiw.getDataAac(), transaction);
                declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            /**
             * Handler for the <b><i>emvError</i></b> event.
             *
             * @param accessory
             * @param transaction
             * @param emvType
             * @param fallbackStatus
             * @see io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener#emvError(PaymentAccessory, DefaultTransaction, AbstractCardProcessingModule.EmvErrorType, AbstractCardProcessingModule.FallbackStatus)
             */
            @Override
            public void emvError(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType emvType,
                                 AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                // EMV errors are delegated to handleFallback with the reported error type and
                // fallback status.
                handleFallback(emvType, fallbackStatus);
            }

            /**
             * Handler for the <b><i>failure</i></b> event.
             *
             * @param accessory
             * @param transaction
             * @param mposError
             * @see io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener#failure(PaymentAccessory, DefaultTransaction, MposError)
             */
            @Override
            public void failure(PaymentAccessory accessory, DefaultTransaction transaction, MposError mposError) {
                final PaymentDetailsIccWrapper pdiw = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                WorkflowHelper.applyReceiptTags(pdiw.getDataAac(), transaction);
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

            /**
             * Handler for the <b><i>identified</i></b> event.
             *
             * @param accessory
             * @param transaction
             * @see io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener#identified(PaymentAccessory, DefaultTransaction)
             */
            @Override
            public void identified(PaymentAccessory accessory, DefaultTransaction transaction) {
                // Reaching "identified" marks the card as not supported for this workflow.
                setState(CardWorkflowState.CARD_NOT_SUPPORTED);
            }

            /**
             * Handler for the <b><i>onlineAuthorization</i></b> event.
             *
             * @param accessory
             * @param transaction
             * @see io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener#onlineAuthorization(PaymentAccessory,
             * DefaultTransaction)
             */
            @Override
            public void onlineAuthorization(PaymentAccessory accessory, final DefaultTransaction transaction) {
                Log.d("PaymentEmvChargeWorkflow", "going online");
                // Receipt tags come from the ARQC before going online, and the detailed customer
                // verification result is stored on the payment details before startInPayment so
                // the online step sees it.
                final PaymentDetailsIccWrapper pdiw = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                WorkflowHelper.applyReceiptTags(pdiw.getDataArqc(), transaction);


                // Read from the workflow's own transaction, not the callback argument.
                PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed =
                        PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(PaymentEmvChargeWorkflow.this.transaction);

                ((DefaultPaymentDetails) PaymentEmvChargeWorkflow.this.transaction.getPaymentDetails()).setCustomerVerificationDetailed(customerVerificationDetailed);
                startInPayment();
            }

            /**
             * Handler for the <b><i>pinUpdate</i></b> event.
             *
             * @param accessory
             * @param transaction
             * @param pinInformation
             * @param pinUpdateText
             * @see io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener#pinUpdate(PaymentAccessory, DefaultTransaction, PinInformation, String[])
             */
            @Override
            public void pinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation, String[] pinUpdateText) {
                WorkflowHelper.displayPinPrompt(accessory, pinInformation);
            }

        };

        accessory.getCardProcessingModule().startTransaction(this.transaction, listener, aidCounter);

    }

    private void completeAfterRemoval() {
        this.awaitCardRemoval(false, new GenericOperationSuccessListener<Accessory, Void>() {

            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                startPostPayment();
            }
        });
    }

    /**
     * Failure is reported to the base class only after the card has been removed, so the final
     * state is not published while the card is still inserted.
     */
    @Override
    protected void notifyFailure(final MposError error) {
        this.awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                PaymentEmvChargeWorkflow.super.notifyFailure(error);
            }
        });
    }

    /**
     * Moves the workflow to POST_PAYMENT and waits for the card to leave the reader. The listener
     * fires exactly once on success; a cancelled detection aborts as merchant-aborted and a
     * detection error goes through notifyFailure instead, so the listener is then never called.
     */
    void postPaymentRemoval(final GenericOperationSuccessListener<Accessory, Void> listener) {
        setState(PaymentPhase.POST_PAYMENT);
        // Card already gone: the listener is called synchronously with a null result, skipping the
        // AWAITING_CARD_REMOVAL state change.
        if (!this.transaction.getAccessory().isCardPresent()) {
            listener.onOperationSuccess(this.transaction.getAccessory(), null);
        } else {

            this.transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);

            this.transaction.getAccessory().getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {

                @Override
                public void success(PaymentAccessory accessory) {
                    listener.onOperationSuccess(accessory, null);
                }

                @Override
                public void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason cancelReason) {
                    abortWithCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                }

                @Override
                public void failure(PaymentAccessory accessory, MposError error) {
                    notifyFailure(error);
                }
            });
        }
    }

    /**
     * Shared gate before any terminal notification: runs the listener at once if no card is
     * present; otherwise shows a remove-card prompt and only continues once removal is confirmed
     * through postPaymentRemoval. A failed prompt routes to notifyFailure, which itself calls
     * awaitCardRemoval again with the status prompt.
     */
    void awaitCardRemoval(boolean withStatus, final GenericOperationSuccessListener<Accessory, Void> listener) {

        if (!this.transaction.getAccessory().isCardPresent()) {
            listener.onOperationSuccess(this.transaction.getAccessory(), null);
        } else {

            LocalizationPrompt prompt = LocalizationPrompt.REMOVE_CARD;
            // With withStatus the prompt also carries the transaction's current status details
            // code, so the shopper sees the outcome while being asked to remove the card.
            if (withStatus) {
                prompt = LocalizationPrompt.REMOVE_CARD_WITH_STATUS;
            }

            WorkflowHelper.displayStatusWithPrompt(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory,
                    LocalizationPrompt>() {
                @Override
                public void onOperationFailure(Accessory accessory, MposError error) {
                    notifyFailure(error);
                }

                @Override
                public void onOperationSuccess(Accessory accessory, LocalizationPrompt shownPrompt) {
                    postPaymentRemoval(listener);
                }
            }, prompt, this.transaction.getStatusDetails().getCode());

        }

    }

    /**
     * Cancels the pending idle-screen timeout so it cannot replace the workflow's prompts, and
     * resets customer verification to NONE before verification runs.
     */
    @Override
    protected void startWorkflow() {
        Log.t("PaymentEmvChargeWorkflow", "starting workflow: " + this);
        this.transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        ((DefaultPaymentDetails) this.transaction.getPaymentDetails()).setCustomerVerification(PaymentDetailsCustomerVerification.NONE);

        runVerification();
    }


    /**
     * Approval and success are likewise deferred until card removal, showing the status alongside
     * the remove-card prompt.
     */
    @Override
    protected void notifyApproved() {
        awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                PaymentEmvChargeWorkflow.super.notifyApproved();
            }
        });
    }

    @Override
    protected void notifySuccess() {
        awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                PaymentEmvChargeWorkflow.super.notifySuccess();
            }
        });
    }
}
