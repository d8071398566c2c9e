/*
 * Asks the customer to identify themselves on the accessory and passes the verification outcome to
 * a result callback. start sets the AWAITING_IDENTIFICATION state and shows the identification
 * prompt. After the display succeeds, the accessory processor is asked for the
 * CUSTOMER_IDENTIFICATION action, and the answer arrives later through handleAction. The fragment
 * itself does not report success; the outcome reaches the caller only through
 * verificationCallback, and each step is skipped once state is ABORT.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.FragmentCallback;
import io.mpos.internal.workflow.callbacks.ResultCallback;
import io.mpos.errors.MposError;
import io.mpos.refund.emv.PaymentWorkflow;
import io.mpos.refund.emv.WorkflowHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCustomerIdentificationResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * The identification fragment prompts for and requests the customer identification action on the accessory.
 * This step verifies the customer's identity.
 */
public class IdentificationFragment extends WorkflowFragment {
    /**
     * May be null, in which case a verification result is dropped without error.
     */
    private final ResultCallback verificationCallback;

    /**
     * Variant taking only an error callback; the parent receives null for the two slots before it.
     */
    public IdentificationFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow workflow, ResultCallback verificationCallback, ErrorCallback callback) {
        super(transaction, provider, workflow, null, null, callback);
        this.verificationCallback = verificationCallback;
    }

    public IdentificationFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow paymentWorkflow, ResultCallback verificationCallback, FragmentCallback callback) {
        super(transaction, provider, paymentWorkflow, callback);
        this.verificationCallback = verificationCallback;
    }

    /**
     * Responses are accepted only when the action is CUSTOMER_IDENTIFICATION and the response has
     * the identification type. Anything else, including a null response, is ignored and produces
     * no callback.
     */
    private void handleIdentificationResponse(TransactionAction action, TransactionActionResponse response) {
        if (!(state == ContinuationMode.ABORT)) {
            if (action == TransactionAction.CUSTOMER_IDENTIFICATION && (response instanceof TransactionActionCustomerIdentificationResponse)) {
                TransactionActionCustomerIdentificationResponse identificationResponse = (TransactionActionCustomerIdentificationResponse) response;
                setVerified(identificationResponse.isVerified());
            }
        }
    }

    private void awaitIdentification() {
        if (state != ContinuationMode.ABORT) {
            transaction.propagateStateChange(TransactionState.AWAITING_IDENTIFICATION);
            WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory key, LocalizationPrompt value) {
                    requestIdentification();
                }

                @Override
                public void onOperationFailure(Accessory key, MposError error) {
                    IdentificationFragment.this.onFailure(error);
                }
            }, LocalizationPrompt.PROVIDE_IDENTIFICATION);
        }
    }

    private void requestIdentification() {
        if (state != ContinuationMode.ABORT) {
            // No extra data is sent with the request.
            accessoryProcessor.requestAction(TransactionAction.CUSTOMER_IDENTIFICATION, null);
        }
    }

    @Override
    public void start() {
        awaitIdentification();
    }

    @Override
    public void handleAction(TransactionAction action, TransactionActionResponse response) {
        handleIdentificationResponse(action, response);
    }

    /**
     * Public so a caller can set the outcome directly; like the response handler, it does nothing
     * after an abort.
     */
    public void setVerified(boolean verified) {
        if (!(state == ContinuationMode.ABORT) && verificationCallback != null) {
            verificationCallback.onResult(verified);
        }
    }
}
