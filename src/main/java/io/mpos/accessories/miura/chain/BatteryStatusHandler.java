/*
 * Queries the reader's battery and turns the reply into a charge level and an
 * AccessoryBatteryState for a BatteryStatusListener2. sendRequest sends a BatteryStatusCommand,
 * and the chain delivers the matching MiuraResponseBatteryStatus to onResponse. The result or any
 * error goes to the listener rather than to a chain callback, because the base class is given a
 * null one.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.BatteryStatusListener2;
import io.mpos.accessories.miura.messages.commands.BatteryStatusCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseBatteryStatus;
import io.mpos.shared.errors.DefaultMposError;

public final class BatteryStatusHandler extends AbstractMiuraChainHandler {

	private BatteryStatusListener2 listener;

	public BatteryStatusHandler(MiuraPaymentAccessory accessory, BatteryStatusListener2 listener) {
		// No chain callback is passed, so notifyError is the only way failures leave this handler.
		super(accessory, null);
		this.listener = listener;
	}

	@Override
	protected void notifyError(DefaultMposError error) {
		if (this.listener != null) {
			this.listener.onError(this, error);
		}
	}

	@Override
	public Class[] getResponseClasses() {
		return new Class[] { MiuraResponseBatteryStatus.class };
	}

	@Override
	public void sendRequest() {
		BatteryStatusCommand cmd = new BatteryStatusCommand(false);
		accessory.sendData(cmd.toMessage().serialize());
	}

	@Override
	public void onResponse(MiuraResponse response) {
		if (response instanceof MiuraResponseBatteryStatus) {
			if (!isNormalResponse(response)) {
				reportGenericError();
			} else {
				// State starts as UNKNOWN, so any status code outside the cases below (for example
				// 5) still yields UNKNOWN. The battery level is passed on unchanged whatever the
				// state.
				AccessoryBatteryState state = AccessoryBatteryState.UNKNOWN;
				MiuraResponseBatteryStatus res = (MiuraResponseBatteryStatus) response;
				switch (res.getBatteryStatus()) {
					case 2:
						state = AccessoryBatteryState.FULL;
						break;
					case 1:
						state = AccessoryBatteryState.CHARGING;
						break;
					case 0:
						state = AccessoryBatteryState.UNPLUGGED;
						break;
					case -1:
						state = AccessoryBatteryState.CRITICAL;
						break;
					case 66:
						state = AccessoryBatteryState.UNKNOWN;
						break;
				}
				int level = res.getBatteryLevel();
				if (this.listener != null) {
					this.listener.onBatteryStatus(this, level, state);
				}
			}
		}
	}

}
