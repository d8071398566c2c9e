/*
 * Asks the accessory's card processing module to abort the transaction and maps the module's
 * answer straight onto the base class onSuccess or onFailure. Unlike the other abort workflows, it
 * shows no prompt, contacts no processor and records no profiler measurement.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.internal.workflow.callbacks.ErrorCallback;
import io.mpos.internal.workflow.callbacks.SkipCallback;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

public class CardProcessingAbortWorkflow extends PaymentWorkflow {
    public CardProcessingAbortWorkflow(DefaultTransaction transaction, DefaultProvider provider,
                                       SkipCallback successListener, ErrorCallback failureListener) {
        super(transaction, provider, null, successListener, null, failureListener);
    }

    /**
     * Returns without calling the module once release() has set state to ABORT. The listener's
     * transaction parameter shadows the field and is not read.
     */
    private void abortCardProcessing() {
        if (state == ContinuationMode.ABORT) {
            return;
        }

        this.transaction.getAccessory().getCardProcessingModule().abortTransaction(transaction, new CardProcessingAbortTransactionListener() {
            @Override
            public void failure(PaymentAccessory paymentAccessory, Transaction transaction, MposError error) {
                onFailure(error);
            }

            @Override
            public void success(PaymentAccessory paymentAccessory, Transaction transaction) {
                onSuccess();
            }
        });
    }

    @Override
    public void start() {
        abortCardProcessing();
    }
}
