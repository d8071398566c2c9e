/*
 * Receives the outcome of a PIN request during card processing through success, bypass, failure or
 * cancel, each given the accessory and transaction involved.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.transactions.DefaultTransaction;

public interface CardProcessingRequestPINListener {

	/**
	 * The PIN block arrives as raw bytes together with its key serial number as a string.
	 */
	public void success(PaymentAccessory paymentAccessory, DefaultTransaction transaction, byte[] pinBlock, String pinKSN);

	public void bypass(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

	public void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError mposError);

    public void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

}
