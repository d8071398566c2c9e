/*
 * Runs a refund on a swiped card. After a processing prompt, it checks scheme support and the
 * service code, then executes the transaction and finalizes it, with each step started from the
 * previous step's callback. Unlike the charge path, it has no CVM choice, PIN, signature or
 * identification step, and nothing in this class changes the NONE verification set at start. The
 * goods-and-services check has no scheme-based bypass here. Execution and finalization use
 * ExecuteWorkflow and FinalizeFragment directly, each with a separate callback per outcome, and
 * each is stored in currentStep before start().
 */
package io.mpos.refund.emv;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.internal.workflow.callbacks.CancelCallback;
import io.mpos.internal.workflow.callbacks.CompleteCallback;
import io.mpos.internal.workflow.callbacks.ContinueCallback;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FailureCallback;
import io.mpos.internal.workflow.callbacks.TransactionChangeCallback;
import io.mpos.resolvecard.CardWorkflowState;
import io.mpos.payment.workflow.ExecuteWorkflow;
import io.mpos.payment.workflow.FinalizeFragment;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public class PaymentMagstripeRefundWorkflow extends PaymentWorkflow {

    public PaymentMagstripeRefundWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        super(provider, transaction);
    }

    @Override
    protected void startWorkflow() {
        // Cancels the display module's idle-screen timeout, then fixes the verification to NONE
        // for the whole refund.
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        ((DefaultPaymentDetails) transaction.getPaymentDetails())
                .setCustomerVerification(PaymentDetailsCustomerVerification.NONE);
        applyForcedCvm();
    }

    private void applyForcedCvm() {
        // Shows the PROCESSING_TRANSACTION prompt. Success continues to the support check, and a
        // display failure ends with a terminal error.
        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt item) {
                applyForcedCvmCheck();
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void applyForcedCvmCheck() {
        ProcessingOptionsContainer processingOptionsContainer = ((DefaultProvider)transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails)transaction.getPaymentDetails();
        // Support is looked up per scheme and source in the provider's processing options. An
        // unsupported card stops the refund with CARD_NOT_SUPPORTED.
        if (processingOptionsContainer.isSchemeSupported(paymentDetails.getScheme(), paymentDetails.getSource())) {
            validateServiceCode();
        } else {
            Log.i("PaymentMagstripeRefundWorkflow", "card is not supported, reverting back");
            notifyCardState(CardWorkflowState.CARD_NOT_SUPPORTED);
        }
    }

    private void validateServiceCode() {
        // check if PaymentDetailsMagstripe has extra information calculated out of the magstripe data
        MagstripeInformation magstripeInformation = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails()).getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails)transaction.getPaymentDetails();

        // 1. check existence of a service code
        Log.t("PaymentMagstripeRefundWorkflow", "checking service code availability");
        // A missing service code rejects the card before any of its flags are read.
        if (magstripeInformation.getServiceCode()==null) {
            Log.i("PaymentMagstripeRefundWorkflow", "no service code found on card, other card required");
            notifyCardState(CardWorkflowState.CARD_NOT_SUPPORTED);
        } else {

            // 2. check service code to see if this card has an IC that should be used
            Log.t("PaymentMagstripeRefundWorkflow", "checking for icc on card");
            // A chip card swiped without fallback must be inserted instead. A fallback swipe of
            // the same card continues.
            if (magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && !paymentDetails.isFallback()) {
                Log.i("PaymentMagstripeRefundWorkflow", "card has a chip, insert required");
                notifyCardState(CardWorkflowState.INSERT_REQUIRED);
            } else {
                // 3. check service code to see if goods & services is supported
                Log.t("PaymentMagstripeRefundWorkflow", "checking for good/services");
                // Unlike the charge path, no scheme setting skips this test, so any card whose
                // service code disallows goods and services is rejected.
                if (!magstripeInformation.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
                    Log.i("PaymentMagstripeRefundWorkflow", "goods/services are not allowed");
                    notifyCardState(CardWorkflowState.CARD_NOT_SUPPORTED);
                } else {
                    // A fallback swipe whose service code shows no chip has its source corrected
                    // to MAGNETIC_STRIPE before the refund executes.
                    if (!magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
                        Log.i("PaymentMagstripeRefundWorkflow", "card does not have a chip but we thought this was a magstripe fallback; setting to pure magstripe instead");
                        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
                    }

                    executeRefund();
                }
            }
        }
    }

    private void executeRefund() {
        // Enters IN_PAYMENT before execution. finishRefund then moves to POST_PAYMENT.
        setState(PaymentPhase.IN_PAYMENT);
        currentStep = new ExecuteWorkflow(transaction, provider, this, new ContinueCallback() {
            @Override
            public void onContinue() {
                finishRefund();
            }
        }, new CancelCallback() {
            @Override
            public void onCancel() {
                // A cancelled execution is a decline with DECLINED_CARD_OR_TERMINAL_DECLINED,
                // while failures and errors are both mapped to a status by mapErrorToStatus.
                declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }
        }, new FailureCallback() {
            @Override
            public void onFailure(MposError error) {
                errorWithCode(mapErrorToStatus(error, transaction));
            }
        }, new TransactionChangeCallback() {
            @Override
            public void onTransactionChanged(DefaultTransaction from, DefaultTransaction to) {
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                errorWithCode(mapErrorToStatus(error, transaction));
            }
        });
        currentStep.start();
    }

    private void finishRefund() {
        setState(PaymentPhase.POST_PAYMENT);

        // Finalization is reached only through the execution step's continue callback.
        currentStep = new FinalizeFragment(transaction, provider, this, new CompleteCallback() {
            @Override
            public void onComplete() {
                notifyApproved();
            }
        }, new CancelCallback() {
            @Override
            public void onCancel() {
                // A cancel during finalization declines without a specific code.
                declineTransaction();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(MposError error) {
                // A finalization error ends the refund through errorTransaction, without mapping
                // the error to a status code.
                errorTransaction();
            }
        });
        currentStep.start();
    }
}
