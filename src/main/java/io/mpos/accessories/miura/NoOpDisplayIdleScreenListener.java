/*
 * Implements the idle-screen listener with empty success and failure callbacks, for callers that
 * must pass a listener but ignore the outcome.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;

public final class NoOpDisplayIdleScreenListener implements DisplayIdleScreenListener {

	@Override
	public final void success(final Accessory accessory) {

		// do nothing on success
	}


	@Override
	public final void failure(final Accessory accessory, final MposError error) {

		// do nothing on failure
	}
}
