/*
 * Turns unsolicited device status notices into PIN entry events for a PinListener. Only notices
 * whose device status is 0x02 produce an event. The charge level field is read as a digit count
 * and the signal strength field as the PIN entry result. sendRequest sends nothing and reports the
 * step finished at once, and errors go to the chain callback.
 */
package io.mpos.accessories.miura.handlers;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.callbacks.PinListener;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedDeviceStatusChanged;
import io.mpos.shared.accessories.events.AccessoryPinEvent;
import io.mpos.shared.errors.DefaultMposError;

public final class PinHandler extends AbstractMiuraChainHandler {

    /**
     * Listener for propagating status updates.
     */
    private final PinListener listener;

    public PinHandler(MiuraPaymentAccessory accessory,
                               ChainHandlerListener callback,
                               PinListener listener) {
        super(accessory, callback);
        this.listener = listener;
    }

    @Override
    protected final void notifyError(DefaultMposError error) {
        if (callback != null) {
            callback.onError(this, error);
        }
    }

    @Override
    public final void onResponse(MiuraResponse response) {
        if(response instanceof MiuraUnsolicitedDeviceStatusChanged) {
            // Every notice is serialized, including those with other status codes that produce no
            // event.
            response.serialize();
            MiuraUnsolicitedDeviceStatusChanged wrapped = (MiuraUnsolicitedDeviceStatusChanged) response;
            StringBuilder sb = new StringBuilder();
            sb.append("statusCode=").append(wrapped.getDeviceStatus())
                    .append(", statusText=").append(wrapped.getSerialNumber())
                    .append(", pinEntryStatus=").append(wrapped.getSignalStrength())
                    .append(", pinDigits=").append(wrapped.getChargeLevel());
            byte statusCode = wrapped.getDeviceStatus();
            // Any other status code ends processing with no callback.
            if ( statusCode == 0x02 ) {
                AccessoryPinEvent eventCode = AccessoryPinEvent.UNKNOWN;
                // Starts at -1, which the listener receives unless a digit count is present.
                byte digits =- 1;
                // A charge level other than -1 is taken as the current digit count, and signal
                // strength is not consulted. For example, a value of 4 reports DIGITS_CHANGED with
                // digits 4.
                if (wrapped.getChargeLevel() != -1) {
                    eventCode = AccessoryPinEvent.DIGITS_CHANGED;
                    digits = wrapped.getChargeLevel();
                } else {
                    // Without a digit count, signal strength 5 maps to ENTRY_COMPLETED, 4 to
                    // ENTRY_ERROR, 3 to INCORRECT, 2 to OK and 1 to LAST_TRY. Any other value
                    // keeps UNKNOWN and is still reported, with digits -1.
                    byte signalStrength = wrapped.getSignalStrength();
                    if (signalStrength == 5 ) {
                        eventCode = AccessoryPinEvent.ENTRY_COMPLETED;
                    }
                    else if ( signalStrength == 4) {
                        eventCode = AccessoryPinEvent.ENTRY_ERROR;
                    }
                    else if( signalStrength == 3) {
                        eventCode = AccessoryPinEvent.INCORRECT;
                    }
                    else if( signalStrength == 2) {
                        eventCode = AccessoryPinEvent.OK;
                    } else if (signalStrength == 1) {
                        eventCode = AccessoryPinEvent.LAST_TRY;
                    }
                }
                if (listener != null) {
                    listener.onPinEvent(eventCode, digits);
                }
            }
        }
    }

    @Override
    public final Class[] getResponseClasses() {
        return new Class[]{ MiuraUnsolicitedDeviceStatusChanged.class };
    }

    @Override
    public final void sendRequest() {
        // Finishing at once lets the chain move on; PIN events then arrive only through
        // onResponse.
        if (callback != null) {
            callback.onFinished(this);
        }
    }

    @Override
    public final boolean requestAbort() {
        return false;
    }

    @Override
    public final void abort() {
    }
}
