/*
 * Tracks the reader's battery. sendRequest asks once for the battery status, and onResponse turns
 * both the direct reply and unsolicited change notices into AccessoryBatteryState values for a
 * BatteryStatusListener. Only the first normal direct reply is accepted, guarded by
 * statusReceived, and it goes to onBatteryStatus. Change notices are handled every time and go to
 * onBatteryChanged. The handler is built without a chain callback, so errors go to the listener.
 */
package io.mpos.accessories.miura.handlers;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.callbacks.BatteryStatusListener;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.BatteryStatusCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseBatteryStatus;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedBatteryStatusChanged;
import io.mpos.shared.errors.DefaultMposError;

public final class BatteryStatusHandler extends AbstractMiuraChainHandler {

    /**
     * Listener for propagating status updates.
     */
    private final BatteryStatusListener listener;

    /**
     * true if data has already been received
     */
    private boolean statusReceived = false;

    public BatteryStatusHandler(MiuraPaymentAccessory accessory,
                                BatteryStatusListener listener) {
        super(accessory, null);
        this.listener = listener;
    }

    /**
     * Forwards errors to the listener with this handler as sender; they are dropped when no
     * listener is set.
     */
    @Override
    public final void notifyError(DefaultMposError error) {
        if (listener != null) {
            listener.onError(this, error);
        }
    }

    @Override
    public final void onResponse(MiuraResponse response) {
        if(response instanceof MiuraUnsolicitedBatteryStatusChanged) {
            MiuraUnsolicitedBatteryStatusChanged wrapped = (MiuraUnsolicitedBatteryStatusChanged) response;
            // isNormalResponse is treated as the success check here; a negative result only
            // serializes the message.
            if (isNormalResponse(response)) {
                // Status codes map as 0 UNPLUGGED, 1 CHARGING, 2 FULL and -1 CRITICAL; 'B' and
                // every other value keep the UNKNOWN default. For example, a status of 1 is
                // reported as CHARGING.
                AccessoryBatteryState resultState = AccessoryBatteryState.UNKNOWN;
                switch (wrapped.getBatteryStatus()) {
                    case 0:
                        resultState = AccessoryBatteryState.UNPLUGGED;
                        break;
                    case 1:
                        resultState = AccessoryBatteryState.CHARGING;
                        break;
                    case 2:
                        resultState = AccessoryBatteryState.FULL;
                        break;
                    case -1:
                        resultState = AccessoryBatteryState.CRITICAL;
                        break;
                    case 'B':
                        resultState = AccessoryBatteryState.UNKNOWN;
                        break;
                }

                StringBuilder sb = new StringBuilder();
                sb.append("got of a level of ").append(wrapped.getBatteryCharge()).append(" and state ").append(resultState);
                if (listener != null) {
                    // Change notices report getBatteryCharge, while the direct reply below reports
                    // getBatteryLevel.
                    listener.onBatteryChanged(wrapped.getBatteryCharge(), resultState);
                }
            } else {
                // A non-normal change notice is only serialized; no error is raised and the
                // listener hears nothing.
                wrapped.serialize();
            }
        } else if(!statusReceived && response instanceof MiuraResponseBatteryStatus) {
            MiuraResponseBatteryStatus wrapped = (MiuraResponseBatteryStatus) response;
            if (isNormalResponse(response)) {
                AccessoryBatteryState resultState = AccessoryBatteryState.UNKNOWN;
                switch (wrapped.getBatteryStatus()) {
                    case 0:
                        resultState = AccessoryBatteryState.UNPLUGGED;
                        break;
                    case 1:
                        resultState = AccessoryBatteryState.CHARGING;
                        break;
                    case 2:
                        resultState = AccessoryBatteryState.FULL;
                        break;
                    case -1:
                        resultState = AccessoryBatteryState.CRITICAL;
                        break;
                    case 'B':
                        resultState = AccessoryBatteryState.UNKNOWN;
                        break;
                }
                // Set only on a normal reply, so a non-normal reply leaves the handler ready to
                // accept another one.
                statusReceived = true;
                if(listener != null) {
                    listener.onBatteryStatus(wrapped.getBatteryLevel(), resultState);
                }
            }
            else {
                wrapped.serialize();
                // Unlike the change notice branch, a failed direct reply is also reported through
                // reportGenericError.
                reportGenericError();
            }
        }
    }

    @Override
    public final Class[] getResponseClasses() {
        // Lists the two message classes that onResponse acts on: the unsolicited change notice and
        // the reply to the request.
        return new Class[] { MiuraUnsolicitedBatteryStatusChanged.class, MiuraResponseBatteryStatus.class };
    }

    @Override
    public final void sendRequest() {
        // Sends a single status request; the answer is handled later in onResponse.
        MiuraCommand command =
                new BatteryStatusCommand(false).toMessage();
        accessory.sendData(command.serialize());
    }

    @Override
    public final boolean requestAbort() {
        return false;
    }

    @Override
    public final void abort(){

    }
}
