package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

/**
 * Last setup step. Once the idle screen is shown, the whole setup chain reports success with null.
 */
final class MiuraPaymentAccessory$5 implements DisplayIdleScreenListener {

	private SuccessFailureListener listener;
	
	MiuraPaymentAccessory$5(MiuraPaymentAccessory instance, SuccessFailureListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void failure(Accessory accessory, MposError error) {
		this.listener.onFailure(error);
	}

	@Override
	public final void success(Accessory accessory) {
		this.listener.onSuccess(null);
	}
}
