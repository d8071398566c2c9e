/*
 * One step of the device setup chain: once attaching to accessory status updates succeeds, it
 * moves on to battery status and passes the same final listener along. A failure ends the chain at
 * that listener, and later status updates are posted on the event bus.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryStateChangedBusEvent;

final class MiuraSetupAccessoryStatusListener implements AccessoryStatusUpdateListener {

	private MiuraPaymentAccessory accessory;
	private SuccessFailureListener listener;
	
	MiuraSetupAccessoryStatusListener(MiuraPaymentAccessory instance, SuccessFailureListener listener) {
		this.accessory = instance;
		this.listener = listener;
	}
	
	@Override
	public final void failure(Accessory accessory, MposError error) {
		this.listener.onFailure(error);
	}

	@Override
	public final void success(Accessory accessory) {
		// The next step starts from this success callback, so each attachment completes before the
		// next one begins.
		this.accessory.mStatusModule.attachToBatteryStatusUpdates(new MiuraSetupBatteryStatusListener(this.accessory, this.listener));
	}

	@Override
	public final void update(Accessory accessory, AccessoryState state) {
		BusProvider.getInstance().post(new AccessoryStateChangedBusEvent(accessory, state));
	}
}
