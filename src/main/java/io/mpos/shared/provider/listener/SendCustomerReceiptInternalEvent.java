/*
 * Reports the outcome of sending a customer receipt to a SendCustomerReceiptListener, keyed by the
 * transaction identifier.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.SendCustomerReceiptListener;

public class SendCustomerReceiptInternalEvent extends DispatchableEvent<SendCustomerReceiptListener> {

    MposError mError;
    String mTransactionIdentifier;

    /**
     * Pass a null error for success. Any non-null error makes dispatch report a failure instead.
     */
    public SendCustomerReceiptInternalEvent(String transactionIdentifier, MposError error) {
        mTransactionIdentifier = transactionIdentifier;
        mError = error;
    }

    @Override
    public void dispatch(SendCustomerReceiptListener listener) {
        if (mError != null) {
            listener.onCustomerReceiptSendFailure(mTransactionIdentifier, mError);
        } else {
            listener.onCustomerReceiptSendSuccess(mTransactionIdentifier);
        }
    }

}
