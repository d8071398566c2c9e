/*
 * Setup step that continues the chain with PIN updates once key-press updates are attached. Each
 * later key event is posted on the event bus, and a failure ends the chain at the final listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryKeyPressedBusEvent;

final class MiuraSetupKeyPressListener implements AccessoryKeyUpdateListener {

	private MiuraPaymentAccessory accessory;
	private SuccessFailureListener listener;
	
	MiuraSetupKeyPressListener(MiuraPaymentAccessory instance, SuccessFailureListener listener) {
		this.accessory = instance;
		this.listener = listener;
	}
	
	@Override
	public final void failure(Accessory accessory, MposError error) {
		this.listener.onFailure(error);
	}

	@Override
	public final void success(Accessory accessory) {
		// PIN updates are the last subscription before the idle screen ends the chain.
		this.accessory.mStatusModule.attachToPinUpdates(new MiuraSetupPinUpdateListener(this.accessory, this.listener));
	}

	@Override
	public final void update(Accessory accessory, AccessoryKeyEvent event) {
		BusProvider.getInstance().post(new AccessoryKeyPressedBusEvent(accessory, event));
	}
}
