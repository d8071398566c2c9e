/*
 * Bridges the display module's idle-screen callbacks to a payment-accessory display listener. It
 * drops the accessory argument and forwards only success or the error.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;

final class MiuraIdleScreenResultForwarder implements DisplayIdleScreenListener {

	private PaymentAccessoryDisplayActionListener displayListener;
	
	/**
	 * The accessory instance passed in is not kept.
	 */
	MiuraIdleScreenResultForwarder(MiuraPaymentAccessory instance, PaymentAccessoryDisplayActionListener displayListener) {
		this.displayListener = displayListener;
	}

	@Override
	public final void failure(Accessory accessory, MposError error) {
		this.displayListener.failure(error);
	}

	@Override
	public final void success(Accessory accessory) {
		this.displayListener.success();
	}
}
