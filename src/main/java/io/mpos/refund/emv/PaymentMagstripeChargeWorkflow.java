/*
 * Runs a swiped-card charge as a chain of asynchronous steps, each started from the previous
 * step's callback: a processing prompt, a scheme support check, service-code checks, a choice of
 * cardholder verification, optional online PIN entry, execution on the accessory, then optional
 * signature and identification, and finally finalization. The transaction's payment details are
 * the shared state. Steps write the customer verification and source into them, and later steps
 * and WorkflowHelper read them back. Each fragment-based step is stored in currentStep before it
 * is started. A step that rejects the card stops the chain through notifyCardState instead of
 * calling the next step.
 */
package io.mpos.refund.emv;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.options.ProcessingOptions;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.internal.workflow.callbacks.FragmentCallback;
import io.mpos.internal.workflow.callbacks.ResultCallback;
import io.mpos.internal.workflow.callbacks.VerificationCallback;
import io.mpos.resolvecard.CardWorkflowState;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public class PaymentMagstripeChargeWorkflow extends PaymentWorkflow {

    public PaymentMagstripeChargeWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        super(provider, transaction);
    }

    /* workflow steps */

    @Override
    protected void startWorkflow() {
        Log.t("PaymentMagstripeChargeWorkflow", "starting...");

        // Cancels the display module's idle-screen timeout before any prompt of this workflow is
        // shown.
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        DefaultPaymentDetails paymentDetails = ((DefaultPaymentDetails)transaction.getPaymentDetails());
        // Verification starts as NONE. determineCvm or checkPinRequirements overwrite it later,
        // and the PIN bypass path can still switch it to SIGNATURE.
        paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.NONE);
        applyForcedCvm();
    }

    private void applyForcedCvm() {
        // Shows the PROCESSING_TRANSACTION prompt. The workflow moves on to the support check only
        // after the accessory reports success, and a display failure ends the transaction with a
        // terminal error.
        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt item) {
                checkCardSupported();
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void checkCardSupported() {
        Log.i("PaymentMagstripeChargeWorkflow", "card was resolved to: " + transaction.getPaymentDetails().getScheme() + ", now evaluating if supported");
        // Support is decided per scheme and source from the provider's processing options, so the
        // same scheme may pass for one source and fail for another.
        ProcessingOptionsContainer processingOptionsContainer = ((DefaultProvider)transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails)transaction.getPaymentDetails();
        if (processingOptionsContainer.isSchemeSupported(paymentDetails.getScheme(), paymentDetails.getSource())) {
            runVerification();
        } else {
            Log.i("PaymentMagstripeChargeWorkflow", "card is not supported, reverting back");
            // No further step is started here, so the card state notification ends this run of the
            // workflow.
            notifyCardState(CardWorkflowState.CARD_NOT_SUPPORTED);
        }

    }

    /**
     * determine CVM to be used
     */
    private void determineCvm() {

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        Log.t("PaymentMagstripeChargeWorkflow", "checking processingOptions for scheme " + paymentDetails.getScheme() + ", using source " + paymentDetails.getSource());

        // processingOptions is an inherited field. Its CVM setting for this scheme and source
        // picks one of the four branches below.
        ProcessingOptions.CvmType cvm = processingOptions.getCvm(paymentDetails.getScheme(), paymentDetails.getSource());

        Log.t("PaymentMagstripeChargeWorkflow", "cvm is " + cvm);
        // DEFAULT defers to the service-code rules in checkPinRequirements. The three explicit
        // settings fix the verification directly and go straight to requestOnlinePin, so every
        // branch funnels through that one place for the PIN decision.
        switch(cvm) {
            case DEFAULT:
                checkPinRequirements();
                break;
            case SIGNATURE:
                paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.SIGNATURE);
                requestOnlinePin();
                break;
            case PIN:
                paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.PIN);
                requestOnlinePin();
                break;
            case NONE:
                paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.NONE);
                requestOnlinePin();
                break;
        }
    }

    /**
     * check a series of rules around a magstripe service code to figure out if PIN and/or signature is required
     */
    private void checkPinRequirements() {
        // The service code read here is non-null, because this method is reached only through
        // determineCvm, which runVerification calls only after rejecting a missing service code.
        Log.t("PaymentMagstripeChargeWorkflow", "checking PIN requirements");

        // Starts as true so that the scheme-forced path keeps PIN required even when no PIN pad is
        // ready.
        boolean pinRequired = true;

        // check if PaymentDetailsMagstripe has extra information calculated out of the magstripe data
        MagstripeInformation magstripeInformation = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails()).getMagstripeInformation();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        // request PIN if the scheme forces it, else do the following checks
        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());
        // A scheme that forces PIN skips all service-code checks below.
        if(container.isMagstripeForcePin()) {
            Log.i("PaymentMagstripeChargeWorkflow", "forcing online PIN per scheme rules");
        } else {
            // service code indicates PIN: if pin pad available, require PIN, otherwise return outcome indicating this is not supported
            if (magstripeInformation.getServiceCode().serviceCodeIndicatesPINRequired()) {
                Log.i("PaymentMagstripeChargeWorkflow", "card requires PIN");
                if (!WorkflowHelper.isPinReady(transaction.getAccessory())) {
                    // A card whose service code requires PIN is rejected when no PIN pad is ready,
                    // and the return skips setting any verification.
                    notifyCardState(CardWorkflowState.CARD_NOT_SUPPORTED);
                    return;
                }
                // service code indicates PIN when feasible: if pin pad available, require PIN, otherwise ignore
            } else if (magstripeInformation.getServiceCode().serviceCodeIndicatesPINWhenFeasible()) {
                Log.i("PaymentMagstripeChargeWorkflow", "card requires PIN when feasible");
                if (!WorkflowHelper.isPinReady(transaction.getAccessory())) {
                    // Example: the service code says PIN when feasible and no PIN pad is ready, so
                    // pinRequired becomes false and the card continues with SIGNATURE below
                    // instead of being rejected.
                    pinRequired = false;
                }
                // service code doesn't indicate PIN: no PIN required
            } else {
                pinRequired = false;
            }
        }
        Log.t("PaymentMagstripeChargeWorkflow", "Pin is required by service code: " + pinRequired);
        // The basic and detailed verification are always set as a pair: PIN with PIN_ONLINE, or
        // SIGNATURE with SIGNATURE.
        if(pinRequired) {
            paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.PIN);
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
        } else {
            paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.SIGNATURE);
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
        }

        Log.t("PaymentMagstripeChargeWorkflow", "cvm is now fixed to " + transaction.getPaymentDetails().getCustomerVerification());
        requestOnlinePin();
    }

    private void requestOnlinePin() {
        Log.t("PaymentMagstripeChargeWorkflow", "getOnlinePin");

        // requiresPin is given the transaction, so the verification written by the earlier steps
        // decides which branch runs here.
        if (!WorkflowHelper.requiresPin(transaction)) {
            Log.t("PaymentMagstripeChargeWorkflow", "no PIN required, continuing with execute");
            executeTransaction();
        } else {
            Log.t("PaymentMagstripeChargeWorkflow", "online pin required, requesting now");
            // The scheme rules decide whether the cardholder may skip PIN entry, and that flag is
            // handed to the PIN fragment.
            boolean pinBypassAllowed = new PaymentDetailsSchemesContainer(transaction.getPaymentDetails().getScheme()).isMagstripeAllowPinBypass();
            currentStep = getWorkflowState().createOnlinePinFragment(transaction, provider, pinBypassAllowed, new FragmentCallback() {
                @Override
                public void onContinue() {
                    executeTransaction();
                }

                @Override
                public void onError(MposError error) {
                    // Any PIN fragment error ends as a terminal error, whatever error it carries.
                    errorWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
                }

                @Override
                public void onAbort() {
                    abortTransaction();
                }

                @Override
                public void onBypass() {
                    Log.d("PaymentMagstripeChargeWorkflow", "pin bypassed by user, now falling back to signature");
                    // Bypass rewrites both verification fields to SIGNATURE before executing, so
                    // later steps see SIGNATURE instead of PIN.
                    DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
                    paymentDetails.setCustomerVerification(PaymentDetailsCustomerVerification.SIGNATURE);
                    paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                    executeTransaction();
                }
            });
            currentStep.start();
        }
    }

    private void executeTransaction() {
        Log.t("PaymentMagstripeChargeWorkflow", "execute");

        // Enters IN_PAYMENT before the accessory fragment starts. Every later step moves to
        // POST_PAYMENT.
        setState(PaymentPhase.IN_PAYMENT);

        currentStep = getWorkflowState().createAccessoryFragment(transaction, provider, this, new FragmentCallback() {
            @Override
            public void onFailure(MposError error) {
                // Failures and errors are handled the same way: mapErrorToStatus turns the error
                // into a status code for errorWithCode.
                errorWithCode(mapErrorToStatus(error, transaction));
            }

            @Override
            public void onError(MposError error) {
                errorWithCode(mapErrorToStatus(error, transaction));
            }

            @Override
            public void onTransactionChanged(DefaultTransaction from, DefaultTransaction to) {

            }

            @Override
            public void onSignatureRequired() {
                // Within this workflow, this callback is the only route from execution to
                // requestSignature, and through it to identification and finalization.
                requestSignature();
            }

            @Override
            public void onDeclined() {
                declineTransaction();
            }
        });
        currentStep.start();
    }

    private void requestSignature() {
        Log.t("PaymentMagstripeChargeWorkflow", "getSignature");

        // When no signature is needed, the signature fragment is skipped, but identification is
        // still checked.
        if (!WorkflowHelper.requiresSignature(transaction)) {
            Log.d("PaymentMagstripeChargeWorkflow", "No signature required, skipping for now");
            requestIdentification();
        } else {
            setState(PaymentPhase.POST_PAYMENT);
            currentStep = getWorkflowState().createSignatureFragment(transaction, provider, this, new VerificationCallback() {
                @Override
                public void onVerified(boolean result) {
                    Log.t("PaymentMagstripeChargeWorkflow", "signature verified=" + result);
                    if(result) {
                        requestIdentification();
                    } else {
                        // A rejected signature first records an aborted error on the transaction,
                        // then aborts with the merchant-aborted code.
                        DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant");
                        transaction.setError(error);
                        abortWithCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                    }
                }
            }, new FragmentCallback() {
                @Override
                public void onError(MposError error) {
                    // A signature fragment error declines the transaction rather than ending it
                    // with an error code.
                    declineTransaction();
                }
            });
            currentStep.start();
        }
    }

    private void requestIdentification() {
        Log.t("PaymentMagstripeChargeWorkflow", "getIdentification");

        // Set here as well because the no-signature path reaches this step without passing through
        // requestSignature's state change.
        setState(PaymentPhase.POST_PAYMENT);
        
        if (!WorkflowHelper.requiresCustomerIdentification(transaction)) {
            finalizeTransaction();
        } else {
            currentStep = getWorkflowState().createIdentificationFragment(transaction, provider, this, new ResultCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        finalizeTransaction();
                    } else {
                        // A failed identification is a decline with
                        // DECLINED_CARD_OR_TERMINAL_DECLINED, while a fragment error goes to
                        // declineTransaction without a code.
                        declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                    }
                }
            }, new FragmentCallback() {
                @Override
                public void onError(MposError error) {
                    declineTransaction();
                }
            });

            currentStep.start();
        }
    }

    private void finalizeTransaction() {
        Log.t("PaymentMagstripeChargeWorkflow", "finalize");
        
        // POST_PAYMENT is set again so the phase is correct on both paths into finalization.
        setState(PaymentPhase.POST_PAYMENT);

        currentStep = getWorkflowState().createFinalizeFragment(transaction, provider, this, new FragmentCallback() {
            @Override
            public void onError(MposError error) {
                errorTransaction();
            }

            @Override
            public void onComplete() {
                notifyApproved();
            }

            @Override
            public void onDeclined() {
                // A decline reports whatever error is already stored on the transaction.
                notifyFailure(transaction.getError());
            }
        });
        currentStep.start();
    }

    /* helpers */

    public void runVerification() {

        // check if PaymentDetailsMagstripe has extra information calculated out of the magstripe data
        MagstripeInformation magstripeInformation = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails()).getMagstripeInformation();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        // Checks run in a fixed order, and the first one that fails ends the run: missing service
        // code, then chip present on a non-fallback swipe, then goods and services.
        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());
        // 1. check existence of a service code
        Log.t("PaymentMagstripeChargeWorkflow", "checking service code availability");
        // A missing service code rejects the card. This check is also what lets
        // checkPinRequirements read the code without a null test.
        if (magstripeInformation.getServiceCode() == null) {
            Log.i("PaymentMagstripeChargeWorkflow", "no service code found on card, other card required");
            notifyCardState(CardWorkflowState.CARD_NOT_SUPPORTED);
        } else {
            Log.t("PaymentMagstripeChargeWorkflow", "service code is " + magstripeInformation.getServiceCode().toString());

            // 2. check service code to see if this card has an IC that should be used
            Log.t("PaymentMagstripeChargeWorkflow", "checking for icc on card");
            // A chip card swiped without fallback is sent back for insertion. The same card is let
            // through when the swipe is marked as a fallback.
            if (magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && !paymentDetails.isFallback()) {
                Log.i("PaymentMagstripeChargeWorkflow", "card has a chip, insert required");
                notifyCardState(CardWorkflowState.INSERT_REQUIRED);
            } else {
                // 3. check service code to see if goods & services is supported (if by-pass not applied)
                Log.t("PaymentMagstripeChargeWorkflow", "checking for good/services");
                // Schemes that limit service-code checks skip the goods-and-services test, so for
                // them the card continues even if its service code disallows goods and services.
                if (!container.isMagstripeLimitServiceCodeChecks() && !magstripeInformation.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
                    Log.i("PaymentMagstripeChargeWorkflow", "goods/services are not allowed");
                    notifyCardState(CardWorkflowState.CARD_NOT_SUPPORTED);
                } else {

                    // Example: fallback is set but the service code shows no chip, so the source
                    // is corrected to MAGNETIC_STRIPE before determineCvm runs, and getCvm then
                    // looks up options for that source.
                    if(!magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
                        Log.i("PaymentMagstripeChargeWorkflow", "card does not have a chip but we thought this was a magstripe fallback; setting to pure magstripe instead");
                        ((DefaultPaymentDetails)transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
                    }

                    determineCvm();
                }
            }
        }
    }
}
