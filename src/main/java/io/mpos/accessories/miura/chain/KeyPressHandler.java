/*
 * Reports confirm and cancel key presses from the reader to a KeyPressListener as an
 * InteractionResult. The handler sends nothing itself and only reacts to unsolicited key-press
 * messages routed to onResponse. Those messages map key 0x1B to CANCEL and key 0x0D to YES.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.KeyPressListener;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedKeyPressed;
import io.mpos.shared.accessories.modules.InteractionResult;
import io.mpos.shared.errors.DefaultMposError;

public final class KeyPressHandler extends AbstractMiuraChainHandler {

	private KeyPressListener listener;

	public KeyPressHandler(MiuraPaymentAccessory accessory, KeyPressListener listener) {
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
		return new Class[] { MiuraUnsolicitedKeyPressed.class };
	}

	/**
	 * Left empty because key presses arrive unsolicited; the handler only needs to be registered
	 * for MiuraUnsolicitedKeyPressed.
	 */
	@Override
	public void sendRequest() {
	}

	@Override
	public void onResponse(MiuraResponse response) {
		if (response instanceof MiuraUnsolicitedKeyPressed) {
			if (!isNormalResponse(response)) {
				reportGenericError();
			} else {
				MiuraUnsolicitedKeyPressed res = (MiuraUnsolicitedKeyPressed) response;
				InteractionResult keyResult = InteractionResult.UNKNOWN;
				switch (res.getKeyCode()) {
					case 0x1B:
						keyResult = InteractionResult.CANCEL;
						break;

					case 0x0D:
						keyResult = InteractionResult.YES;
						break;
				}
				// Any other key code leaves the result UNKNOWN and is dropped without a callback.
				if (keyResult != InteractionResult.UNKNOWN && this.listener != null) {
					this.listener.onKeyResult(this, keyResult);
				}
			}
		}

	}

}
