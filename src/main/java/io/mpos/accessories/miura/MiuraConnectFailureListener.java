/*
 * Reports a failed communication-module connect to the accessory's pending connect listener, then
 * clears that listener so it is told at most once. Success is ignored here.
 */
package io.mpos.accessories.miura;

import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class MiuraConnectFailureListener implements SuccessFailureListener {

	private MiuraConnectTask parentCallable;
	
	MiuraConnectFailureListener(MiuraConnectTask parentCallable) {
		this.parentCallable = parentCallable;
	}
	
	@Override
	public final void onFailure(MposError error) {
		if (parentCallable.accessory.pendingListener != null) {
			parentCallable.accessory.pendingListener.onFailure(error);
		}
		// Cleared even when it is already null, so a later failure from any path finds nothing
		// left to notify.
		parentCallable.accessory.pendingListener = null;
	}

	@Override
	public final void onSuccess(Object paramT) {
		// everything is ok, now the listeners are called asynchronously only
	}
}
