/*
 * Reads the accessory's identity by sending a reset command built with a false flag. A normal
 * reset response is turned into a string map for the DataReceivedListener, holding serial number,
 * device type, OS version and MPI version. An abnormal response reports a generic error, which
 * notifyError delivers to the same listener's onError.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.DataReceivedListener;
import io.mpos.accessories.miura.messages.commands.ResetCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseReset;
import io.mpos.shared.errors.DefaultMposError;

import java.util.HashMap;

public final class ResetHandler extends AbstractMiuraChainHandler {
    /**
     * Receives both the data map and errors; when it is null, both are dropped.
     */
    private DataReceivedListener listener;

    public ResetHandler(MiuraPaymentAccessory accessory, DataReceivedListener listener) {
        super(accessory, null);

        this.listener = listener;
    }

    @Override
    protected void notifyError(final DefaultMposError error) {
        if (listener != null) {
            listener.onError(this, error);
        }
    }

    @Override
    public Class[] getResponseClasses() {
        return new Class[]{
                MiuraResponseReset.class
        };
    }

    @Override
    public void sendRequest() {
        ResetCommand command = new ResetCommand(false);

        accessory.sendData(command.toMessage().serialize());
    }

    @Override
    public void onResponse(MiuraResponse response) {
        if (response instanceof MiuraResponseReset) {
            if (!isNormalResponse(response)) {
                reportGenericError();
            } else {
                MiuraResponseReset result = (MiuraResponseReset)response;

                String deviceType;

                // OS type 0 maps to "PROD" and every other value to "TEST"; for example, 1 gives
                // "TEST".
                if (result.getOsType() == 0) {
                    deviceType = "PROD";
                } else {
                    deviceType = "TEST";
                }

                // These four key names are what the listener sees; values are passed exactly as
                // the response getters return them.
                HashMap<String, String> map = new HashMap<>();
                map.put("serialNumber", result.getSerialNumber());
                map.put("deviceType", deviceType);
                map.put("osVersion", result.getOsVersion());
                map.put("mpiVersion", result.getMpiVersion());

                if (listener != null) {
                    listener.onDataReceived(this, map);
                }
            }
        }
    }
}
