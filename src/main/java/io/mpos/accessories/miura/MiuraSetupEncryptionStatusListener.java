/*
 * Setup step that stores the encryption details reported by the security module, then moves on to
 * accessory status updates. A failure ends the chain at the final listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class MiuraSetupEncryptionStatusListener implements EncryptionGetStatusListener {

	private MiuraPaymentAccessory accessory;
	private SuccessFailureListener listener;
	
	MiuraSetupEncryptionStatusListener(MiuraPaymentAccessory instance, SuccessFailureListener listener) {
		this.accessory = instance;
		this.listener = listener;
	}
	
	@Override
	public final void failure(Accessory accessory, MposError error) {
		this.listener.onFailure(error);
	}

	@Override
	public final void success(Accessory accessory, EncryptionDetails details) {
		// Stored before the next step, so later steps and callers see the generic, SRED and PIN
		// encryption states.
		this.accessory.mEncryptionDetails = details;
        new StringBuilder().append("encryption details generic=").append(this.accessory.mEncryptionDetails.getGenericState()).append(" sred=").append(this.accessory.mEncryptionDetails.getSredState()).append(" pin=").append(this.accessory.mEncryptionDetails.getPinState());
        this.accessory.mStatusModule.attachToAccessoryStatusUpdates(new MiuraSetupAccessoryStatusListener(this.accessory, this.listener));
	}
}
