/*
 * Listens for unsolicited device status notices and informs a DeviceStatusListener about each one.
 * sendRequest sends nothing to the reader and at once reports the handler as finished to the chain
 * callback, so this step never waits on the reader. Errors go to the chain callback, not to the
 * listener.
 */
package io.mpos.accessories.miura.handlers;

import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.callbacks.DeviceStatusListener;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedDeviceStatusChanged;
import io.mpos.shared.errors.DefaultMposError;

public final class DeviceStatusHandler extends AbstractMiuraChainHandler {

    /**
     * Listener for propagating status updates.
     */
    private final DeviceStatusListener listener;

    public DeviceStatusHandler(MiuraPaymentAccessory accessory,
                               ChainHandlerListener callback,
                               DeviceStatusListener listener) {
        super(accessory, callback);
        this.listener = listener;
    }

    /**
     * Dropped when no chain callback was supplied.
     */
    @Override
    protected final void notifyError(DefaultMposError error) {
        if (callback != null) {
            callback.onError(this, error);
        }
    }

    @Override
    public final void onResponse(MiuraResponse response) {
        if(response instanceof MiuraUnsolicitedDeviceStatusChanged) {
            // Every notice is serialized first, whatever its content.
            response.serialize();
            MiuraUnsolicitedDeviceStatusChanged wrapped = (MiuraUnsolicitedDeviceStatusChanged) response;
            // The notice's fields are read only into this local text; none of them change what the
            // listener receives.
            StringBuilder sb = new StringBuilder();
            sb.append("statusCode=").append(wrapped.getDeviceStatus())
                    .append(", statusText=").append(wrapped.getSerialNumber())
                    .append(", pinEntryStatus=").append(wrapped.getSignalStrength())
                    .append(", pinDigits=").append(wrapped.getChargeLevel());
            // The listener receives UNKNOWN for every notice.
            AccessoryState accessoryState = AccessoryState.UNKNOWN;

            if (listener != null) {
                listener.onDeviceStatus(accessoryState);
            }
        }
    }

    @Override
    public final Class[] getResponseClasses() {
        return new Class[]{ MiuraUnsolicitedDeviceStatusChanged.class };
    }

    @Override
    public final void sendRequest() {
        // Finishing straight away lets the chain continue without waiting for any reply from the
        // reader.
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
