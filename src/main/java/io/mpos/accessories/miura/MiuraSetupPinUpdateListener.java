/*
 * Last subscription in the setup chain: after attaching to PIN updates, it shows the idle screen
 * to finish setup. Its update callback maintains the accessory's pinInProgress and pinCompletedOk
 * flags, which the ICC verification mapping reads. It also turns each PIN event into a PIN display
 * update posted on the event bus.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;
import io.mpos.shared.accessories.events.AccessoryPinEvent;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.paymentdetails.DefaultPinInformation;

final class MiuraSetupPinUpdateListener implements AccessoryPinUpdateListener {

	private MiuraPaymentAccessory accessory;
	private SuccessFailureListener listener;
	
	MiuraSetupPinUpdateListener(MiuraPaymentAccessory instance, SuccessFailureListener listener) {
		this.accessory = instance;
		this.listener = listener;
	}
	
	@Override
	public final void failure(Accessory accessory, MposError error) {
		this.listener.onFailure(error);
	}

	@Override
	public final void success(Accessory accessory) {
		this.accessory.mDisplayModule.displayIdleScreen(new MiuraSetupIdleScreenListener(this.accessory, this.listener));
	}

	@Override
	public final void update(Accessory accessory, AccessoryPinEvent event, int digitCount) {
        // Completion or an error ends the current entry and posts nothing, so the next digit event
        // starts a new entry.
        if (AccessoryPinEvent.ENTRY_COMPLETED.equals(event) || AccessoryPinEvent.ENTRY_ERROR.equals(event)) {
            this.accessory.pinInProgress = false;
        }
        if (!AccessoryPinEvent.ENTRY_COMPLETED.equals(event) && !AccessoryPinEvent.ENTRY_ERROR.equals(event)) {
            PinInformationStatus status = null;

            switch (event) {
                // OK marks the entry as finished successfully. pinCompletedOk stays true until a
                // new entry starts.
                case OK:
                    status = PinInformationStatus.COMPLETED;
                    this.accessory.pinInProgress = false;
                    this.accessory.pinCompletedOk = true;
                    break;
                case DIGITS_CHANGED:
                case UNKNOWN:
                    // the first digit event starts a new PIN entry
                    if (this.accessory.pinInProgress == false) {
                        // Resetting here clears a success left by an earlier entry. Example: OK
                        // followed by a digit event gives STARTED with pinCompletedOk false, and a
                        // second digit event gives UPDATED.
                        this.accessory.pinCompletedOk = false;
                        status = PinInformationStatus.STARTED;
                        this.accessory.pinInProgress = true;
                    } else {
                        status = PinInformationStatus.UPDATED;
                    }
                    break;
                // INCORRECT and LAST_TRY leave both entry flags unchanged.
                case INCORRECT:
                    status = PinInformationStatus.INCORRECT;
                    break;
                case LAST_TRY:
                    status = PinInformationStatus.LAST_TRY;
                    break;
                case ENTRY_ERROR:
                case ENTRY_COMPLETED:
                    this.accessory.pinInProgress = false;
                    status = PinInformationStatus.UPDATED;
                    break;
                // Any other event posts a display update with a null status.
                default:
                    break;
            }

            PinInformation pinInformation = new DefaultPinInformation(status, digitCount);
            // The accessory is carried in the display support object, while the event's own first
            // argument is null.
            BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(null, DisplayUpdateType.PIN, new DefaultPINDisplayUpdateSupport(accessory, pinInformation)));
        }
	}
}
