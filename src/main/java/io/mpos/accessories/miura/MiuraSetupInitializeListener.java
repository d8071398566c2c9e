/*
 * First step of the device setup chain, as the accessory's reconnect path uses it. A successful
 * initialization goes on to request device information, and a failure ends the chain at the
 * listener passed in.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class MiuraSetupInitializeListener implements SystemInitializeListener {

	private MiuraPaymentAccessory accessory;
	private SuccessFailureListener listener;
	
	MiuraSetupInitializeListener(MiuraPaymentAccessory instance, SuccessFailureListener listener) {
		this.accessory = instance;
		this.listener = listener;
	}
	
	@Override
	public final void failure(Accessory accessory, MposError error) {
		this.listener.onFailure(error);
	}

	@Override
	public final void success(Accessory accessory) {
		// The same final listener is passed down through every step.
		this.accessory.mSystemModule.getInformation(new MiuraSetupInformationListener(this.accessory, this.listener));
	}
}
