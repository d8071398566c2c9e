/*
 * Collects an online PIN from the card reader and stores it in the transaction's magstripe
 * details. start moves the transaction to AWAITING_PIN and asks the accessory's card processing
 * module for a PIN. The listener then ends in success, failure, bypass or cancel, and each outcome
 * is routed to a different workflow notification.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.internal.workflow.callbacks.FragmentCallback;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.TransactionState;

public class OnlinePinFragment extends WorkflowFragment {

    /**
     * Forwarded unchanged to requestPIN.
     */
    private boolean bypassAllowed;

    public OnlinePinFragment(DefaultTransaction transaction, DefaultProvider provider, boolean bypassAllowed, FragmentCallback callback) {
        // Built without a PaymentWorkflow, so the parent receives null for it.
        super(transaction, provider, null, callback);
        this.bypassAllowed = bypassAllowed;
    }

    /**
     * Bypass is reported only to workflowListener, and only when it is set and the workflow is not
     * aborted; otherwise the bypass has no effect.
     */
    private void onPinBypassed() {
        if (!(state == ContinuationMode.ABORT) && workflowListener != null) {
            workflowListener.onPinBypassed();
        }
    }

    @Override
    public void start() {
        requestPin();
    }

    void requestPin() {
        Log.t("OnlinePinFragment", "requesting pin...");

        transaction.propagateStateChange(TransactionState.AWAITING_PIN);

        transaction.getAccessory().getCardProcessingModule().requestPIN(transaction, bypassAllowed, new CardProcessingRequestPINListener() {
            @Override
            public void success(PaymentAccessory accessory, DefaultTransaction key, byte[] pinBlock, String pinKSN) {
                Log.t("OnlinePinFragment", "having a pin ksn=" + pinKSN);
                // Uses the transaction passed back by the accessory to reach the payment details.
                // The PIN block is stored as the string from ByteHelper.toHexShortString, together
                // with the KSN, before onSuccess.
                MagstripeInformation magstripeInformation = new PaymentDetailsMagstripeWrapper(key.getPaymentDetails()).getMagstripeInformation();
                magstripeInformation.setPinData(ByteHelper.toHexShortString(pinBlock));
                magstripeInformation.setPinKSN(pinKSN);
                onSuccess();
            }

            @Override
            public void failure(PaymentAccessory accessory, DefaultTransaction key, MposError error) {
                onFailure(error);
            }

            @Override
            public void bypass(PaymentAccessory accessory, DefaultTransaction key) {
                onPinBypassed();
            }

            // A cancelled entry returns to the idle screen instead of going through onFailure.
            @Override
            public void cancel(PaymentAccessory accessory, DefaultTransaction key) {
                notifyIdleScreen();
            }
        });
    }

}
