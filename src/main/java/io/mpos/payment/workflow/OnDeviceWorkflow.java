/*
 * Continues a transaction on the accessory's card processing module, passing whether online
 * authorization took place. The module's answer is mapped onto the base class onSuccess or
 * onFailure. A profiler measurement begins in start and ends inside the module listener on either
 * outcome.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.SkipCallback;
import io.mpos.payment.workflow.support.AccessoryProcessor;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

public class OnDeviceWorkflow extends PaymentWorkflow {

    /**
     * Passed unchanged to the card processing module; this class does not otherwise read it.
     */
    private boolean online;

    public OnDeviceWorkflow(DefaultTransaction transaction,
                            boolean online,
                            DefaultProvider provider, AccessoryProcessor accessoryProcessor,
                            SkipCallback successListener,
                            ErrorCallback failureListener) {
        super(transaction, provider, accessoryProcessor, successListener, null, failureListener);

        // Reports through separate success and error callbacks; no transaction change callback is
        // given.
        this.online = online;
    }

    private void continueOnDevice() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        // Returns first once release() has set state to ABORT. Inside the listener, the
        // transaction parameter shadows the field, so the success message reads the status from
        // the transaction the module returned.
        this.transaction.getAccessory().getCardProcessingModule().continueTransactionWithOnlineAuthorization(this.transaction, online, new CardProcessingContinueTransactionListener() {
            @Override
            public void failure(PaymentAccessory paymentAccessory, Transaction transaction, MposError error) {
                // The measurement ends here rather than in an onFailure override, because this
                // class does not override onFailure.
                getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, error.toString());
                onFailure(error);
            }

            @Override
            public void success(PaymentAccessory paymentAccessory, Transaction transaction) {
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, "returning online auth with status '" + transaction.getStatus() + "'");
                onSuccess();
            }
        });
    }

    @Override
    public void start() {
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, "starting tx on device");
        continueOnDevice();
    }
}
