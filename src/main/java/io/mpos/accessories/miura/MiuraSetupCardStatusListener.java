/*
 * Setup step that records whether a card is inserted and then continues the chain with key-press
 * updates. Later card events update the flag, may show the idle screen once the card is out, and
 * are posted on the event bus.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryCardStateChangedBusEvent;

final class MiuraSetupCardStatusListener implements AccessoryCardStatusUpdateListener {

	private MiuraPaymentAccessory accessory;
	private SuccessFailureListener listener;
	
	MiuraSetupCardStatusListener(MiuraPaymentAccessory instance, SuccessFailureListener listener) {
		this.accessory = instance;
		this.listener = listener;
	}
	
	@Override
	public final void failure(Accessory accessory, MposError error) {
		this.listener.onFailure(error);
	}

	@Override
	public final void success(Accessory reportingAccessory, AccessoryCardEvent event) {

		// An initial event other than INSERTED counts as no card.
		accessory.mCardPresent = (event == AccessoryCardEvent.INSERTED);
		accessory.mStatusModule.attachToKeyPressedUpdates(new MiuraSetupKeyPressListener(this.accessory, this.listener));
	}

	@Override
	public final void update(Accessory accessory, AccessoryCardEvent event) {
		// Events other than INSERTED or REMOVED leave the flag unchanged.
		if (event == AccessoryCardEvent.INSERTED) {
			this.accessory.mCardPresent = true;
		} else if (event == AccessoryCardEvent.REMOVED) {
			this.accessory.mCardPresent = false;
		}
		// The pending idle-screen request is cleared before the display call, so it fires once per
		// request. Its result is ignored.
		if (this.accessory.mShowIdleScreenTimerAfterCardRemoval && !this.accessory.mCardPresent) {
			this.accessory.mShowIdleScreenTimerAfterCardRemoval = false;

			this.accessory.mDisplayModule.displayIdleScreen(new NoOpDisplayIdleScreenListener());
		}
		BusProvider.getInstance().post(new AccessoryCardStateChangedBusEvent(accessory, event));
	}
}
