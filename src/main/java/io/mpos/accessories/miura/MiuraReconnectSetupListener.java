/*
 * Ends the reconnect setup chain. It reports the result once to the pending connect listener and
 * clears that listener, then passes the recorded connection state to the base class handler,
 * whether setup succeeded or failed.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class MiuraReconnectSetupListener implements SuccessFailureListener {

	private MiuraPaymentAccessory accessory;
	private AccessoryConnectionState connectionState;
	
	/**
	 * The first accessory argument is not stored. The state kept is the one that triggered the
	 * reconnect.
	 */
	MiuraReconnectSetupListener(MiuraPaymentAccessory ignored, MiuraPaymentAccessory instance, AccessoryConnectionState connectionState) {
		this.accessory = instance;
		this.connectionState = connectionState;
	}
	
	@Override
	public final void onFailure(MposError error) {
		if (accessory.pendingListener != null) {
			accessory.pendingListener.onFailure(error);
		}
		accessory.pendingListener = null;

		accessory.superConnectionStateChanged(this.connectionState);
	}

	@Override
	public final void onSuccess(Object msg) {
		if (accessory.pendingListener != null) {
			accessory.pendingListener.onSuccess(null);
		}
		accessory.pendingListener = null;

		accessory.superConnectionStateChanged(this.connectionState);
	}

}
