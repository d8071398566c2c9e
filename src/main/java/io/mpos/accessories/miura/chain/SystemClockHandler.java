/*
 * Sets the accessory's clock to the host's current time. When a normal system clock response comes
 * back, the callback's onSuccess is called; an abnormal response reports a generic error, which
 * notifyError sends to onError.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.commands.SetDateTimeCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseSystemClock;
import io.mpos.shared.errors.DefaultMposError;

import java.util.Date;

public final class SystemClockHandler extends AbstractMiuraChainHandler {
    public SystemClockHandler(MiuraPaymentAccessory accessory, ChainHandlerListener callback) {
        super(accessory, callback);
    }

    @Override
    protected void notifyError(DefaultMposError error) {
        if (callback != null) {
            callback.onError(this, error);
        }
    }

    @Override
    public Class[] getResponseClasses() {
        return new Class[]{
                MiuraResponseSystemClock.class
        };
    }

    @Override
    public void sendRequest() {
        // The time is read when the request is sent rather than at construction, so a handler
        // built early still sends the current time.
        SetDateTimeCommand setDateTime = new SetDateTimeCommand(new Date());
        accessory.sendData(setDateTime.toMessage().serialize());
    }

    @Override
    public void onResponse(MiuraResponse response) {
        if (response instanceof MiuraResponseSystemClock) {
            if (!isNormalResponse(response)) {
                reportGenericError();
            } else if (callback != null) {
                callback.onSuccess(this);
            }
        }
    }
}
