/*
 * Obtains and records the customer's signature for a transaction. start shows the signature
 * prompt; once it is displayed, the transaction moves to AWAITING_SIGNATURE and the accessory
 * processor is asked for CUSTOMER_SIGNATURE, whose answer comes back through handleAction. A
 * verified answer is written into the payment details and reported true through signatureCallback,
 * and an unverified one is reported false. A verified digital answer without signature bytes
 * becomes a failure. Each step stops once state is ABORT.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FragmentCallback;
import io.mpos.internal.workflow.callbacks.VerificationCallback;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.refund.emv.PaymentWorkflow;
import io.mpos.refund.emv.WorkflowHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCustomerSignatureResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * The signature fragment requests the customer signature on the accessory.
 * Alternatively, the customer signs the receipt, in which case the response is flagged as on receipt.
 */
public class SignatureFragment extends WorkflowFragment {
    /**
     * May be null; then setSignatureVerified reports nothing.
     */
    private final VerificationCallback signatureCallback;

    /**
     * Variant taking only an error callback, with null passed to the parent for the two slots
     * before it.
     */
    public SignatureFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow workflow, VerificationCallback callback, ErrorCallback errorCallback) {
        super(transaction, provider, workflow, null, null, errorCallback);
        this.signatureCallback = callback;
    }

    public SignatureFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow workflow, VerificationCallback callback, FragmentCallback fragmentCallback) {
        super(transaction, provider, workflow, fragmentCallback);
        this.signatureCallback = callback;
    }

    /**
     * Only CUSTOMER_SIGNATURE answers of the signature response type are handled; others are
     * ignored.
     */
    private void handleSignatureResponse(TransactionAction action, TransactionActionResponse response) {
        if (!(state == ContinuationMode.ABORT)) {
            if (action == TransactionAction.CUSTOMER_SIGNATURE && (response instanceof TransactionActionCustomerSignatureResponse)) {
                TransactionActionCustomerSignatureResponse transactionActionCustomerSignatureResponse = (TransactionActionCustomerSignatureResponse) response;
                // Checked first, so an unverified answer is reported false even if it carries a
                // signature.
                if (!transactionActionCustomerSignatureResponse.isVerified()) {
                    Log.d("RequestSignaturePaymentWorkflowFragment", "signature has not been verified");
                    setSignatureVerified(false);
                } else if (!transactionActionCustomerSignatureResponse.isOnReceipt() && (transactionActionCustomerSignatureResponse.getSignature() == null || transactionActionCustomerSignatureResponse.getSignature().length == 0)) {
                    Log.d("RequestSignaturePaymentWorkflowFragment", "signature is null or empty");
                    onFailure(new DefaultMposError(ErrorType.TRANSACTION_ACTION_ERROR, "Signature is null or empty"));
                } else {
                    // The payment details are cast to DefaultPaymentDetails so the wrapper can
                    // record the signature type and, for digital signatures, the bytes.
                    DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
                    PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper(paymentDetails);
                    // On-receipt answers store only the type; any bytes in the response are not
                    // kept.
                    if (transactionActionCustomerSignatureResponse.isOnReceipt()) {
                        signatureWrapper.setType(PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT);
                    } else {
                        signatureWrapper.setType(PaymentDetailsSignatureWrapper.SignatureType.DIGITAL);
                        signatureWrapper.setSignature(transactionActionCustomerSignatureResponse.getSignature());
                    }
                    // Reported true only after the payment details are updated.
                    setSignatureVerified(true);
                }
            }
        }
    }

    private void promptSignature() {
        if (state != ContinuationMode.ABORT) {
            WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory key, LocalizationPrompt value) {
                    requestSignature();
                }

                @Override
                public void onOperationFailure(Accessory key, MposError error) {
                    SignatureFragment.this.onFailure(error);
                }
            }, LocalizationPrompt.PROVIDE_SIGNATURE);
        }
    }

    private void requestSignature() {
        if (state != ContinuationMode.ABORT) {
            // Unlike the identification step, the state change happens after the prompt is shown,
            // just before the accessory request.
            transaction.propagateStateChange(TransactionState.AWAITING_SIGNATURE);
            accessoryProcessor.requestAction(TransactionAction.CUSTOMER_SIGNATURE, null);
        }
    }

    @Override
    public void start() {
        promptSignature();
    }

    @Override
    public void handleAction(TransactionAction action, TransactionActionResponse response) {
        handleSignatureResponse(action, response);
    }

    /**
     * Public so the outcome can also be set directly; ignored after an abort or when no callback
     * was given.
     */
    public void setSignatureVerified(boolean verified) {
        if (!(state == ContinuationMode.ABORT) && signatureCallback != null) {
            signatureCallback.onVerified(verified);
        }
    }
}
