/*
 * Final step of the device setup chain. The idle-screen result completes the whole chain, and
 * success is reported with a null value.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class MiuraSetupIdleScreenListener implements DisplayIdleScreenListener {

	private SuccessFailureListener listener;
	
	/**
	 * The accessory is not kept, because this step only forwards the result.
	 */
	MiuraSetupIdleScreenListener(MiuraPaymentAccessory instance, SuccessFailureListener listener) {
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
