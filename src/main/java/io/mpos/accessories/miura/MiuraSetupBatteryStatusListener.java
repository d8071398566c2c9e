/*
 * Setup step that records the battery state and level on the accessory, at attachment and again on
 * each update. After a successful attachment it continues the chain with card status updates.
 * Updates are also posted on the event bus, and a failure goes to the chain's final listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryBatteryStateChangedBusEvent;

final class MiuraSetupBatteryStatusListener implements AccessoryBatteryStatusUpdateListener {

	private MiuraPaymentAccessory accessory;
	private SuccessFailureListener listener;
	
	MiuraSetupBatteryStatusListener(MiuraPaymentAccessory instance, SuccessFailureListener listener) {
		this.accessory = instance;
		this.listener = listener;
	}
	
	@Override
	public final void failure(Accessory accessory, MposError error) {
		this.listener.onFailure(error);
	}

	@Override
	public final void success(Accessory accessory, AccessoryBatteryState state, int value) {
		// Stored before the next step starts, so the accessory holds a battery state from this
		// point on.
		this.accessory.mAccessoryBatteryState = state;
        this.accessory.mBatteryLevel = value;
        this.accessory.mStatusModule.attachToCardStatusUpdates(new MiuraSetupCardStatusListener(this.accessory, this.listener));
	}

	@Override
	public final void update(Accessory accessory, AccessoryBatteryState state, int value) {
        // Later updates keep the accessory's fields current before the event is posted.
        this.accessory.mAccessoryBatteryState = state;
        this.accessory.mBatteryLevel = value;
        BusProvider.getInstance().post(new AccessoryBatteryStateChangedBusEvent(accessory, state, value));
	}
}
