/*
 * Sends a reset command built with a true flag and treats the device-status change that the
 * accessory pushes back as the answer. Only status-changed messages are acted on. A normal one
 * whose status is 10, 11 or 12 ends the chain with onSuccess. Any other status, or an abnormal
 * message, reports a generic error, and errors routed through notifyError go to the callback's
 * onError. Abort is answered with onSuccess straight away, so the callback sees success whether
 * the chain completes or is aborted.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.commands.ResetCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseReset;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedDeviceStatusChanged;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.helper.ByteHelper;

/* Uses the reset command to obtain the device status.
 */
public final class DeviceStatusHandler extends AbstractMiuraChainHandler {
    public DeviceStatusHandler(MiuraPaymentAccessory accessory, ChainHandlerListener callback) {
        super(accessory, callback);
    }

    @Override
    protected void notifyError(DefaultMposError error) {
        // Without a callback the error is dropped; nothing else records it.
        if (callback != null) {
            callback.onError(this, error);
        }
    }

    @Override
    public Class[] getResponseClasses() {
        // Reset responses are registered alongside the unsolicited status change, but onResponse
        // passes over a MiuraResponseReset without calling back, so only the status change can end
        // the chain.
        return new Class[]{
                MiuraResponseReset.class,
                MiuraUnsolicitedDeviceStatusChanged.class
        };
    }

    @Override
    public void sendRequest() {
        ResetCommand resetCommand = new ResetCommand(true);

        accessory.sendData(resetCommand.toMessage().serialize());
    }

    @Override
    public void onResponse(MiuraResponse response) {
        new StringBuilder()
                .append("got message: ")
                .append(response);

        if (response instanceof MiuraUnsolicitedDeviceStatusChanged) {
            MiuraUnsolicitedDeviceStatusChanged changed =
                    (MiuraUnsolicitedDeviceStatusChanged)response;

            new StringBuilder()
                    .append("message status=")
                    .append(ByteHelper.toHexString(response.getSWCode()))
                    .append(" status code=")
                    .append(changed.getDeviceStatus());

            // The status word is checked before the status value, so an abnormal message is
            // reported as an error even when it carries 10, 11 or 12.
            if (!isNormalResponse(response)) {
                reportGenericError();
            } else if (changed.getDeviceStatus() == 11 ||
                       changed.getDeviceStatus() == 12 ||
                       changed.getDeviceStatus() == 10) {
                if (callback != null) {
                    callback.onSuccess(this);
                }
            } else {
                reportGenericError();
            }
        }

    }
    @Override
    public void abort() {
        // pretend to abort by just notifying success
        if (callback != null) {
            callback.onSuccess(this);
        }
    }
}
