/*
 * Sends a keyboard status request to the reader and relays key presses to a KeyboardListener. The
 * first keyboard status reply settles the chain step: a normal reply finishes it through the
 * callback, and any other reply raises a generic error. Unsolicited key press notices are mapped
 * to AccessoryKeyEvent values and passed on whenever they arrive, before or after that reply.
 */
package io.mpos.accessories.miura.handlers;

import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.callbacks.KeyboardListener;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.KeyboardStatusRequest;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseKeyboardStatus;
import io.mpos.accessories.miura.messages.unsolicited.MiuraUnsolicitedKeyPressed;
import io.mpos.shared.errors.DefaultMposError;

/**
 * Chain handler requesting keyboard pressed events.
 *
 */
public final class KeyboardHandler extends AbstractMiuraChainHandler {

    /**
     * Listener to update with the keyboard status.
     */
    private final KeyboardListener listener;

    /**
     * Set by the first keyboard status reply, whether normal or not; later replies of that type
     * are ignored.
     */
    private boolean keyboardStatusReceived = false;

    public KeyboardHandler(MiuraPaymentAccessory accessory,
                           ChainHandlerListener callback,
                           KeyboardListener listener) {
        super(accessory, callback);
        this.listener = listener;
    }

    @Override
    public final void notifyError(DefaultMposError error) {
        // Errors go to the chain callback, not to the key listener, and are dropped if there is no
        // callback.
        if(callback != null) {
            callback.onError(this, error);
        }
    }

    @Override
    public final void onResponse(MiuraResponse response) {
        if(response instanceof MiuraUnsolicitedKeyPressed) {
            MiuraUnsolicitedKeyPressed wrapped = (MiuraUnsolicitedKeyPressed) response;
            if (isNormalResponse(response)) {
                AccessoryKeyEvent eventType = AccessoryKeyEvent.UNKNOWN;

                // Codes map as -1 UNKNOWN, -126 BACK, 27 CANCEL, 13 OK and 0 NUMERIC. Any other
                // code keeps the UNKNOWN default, so a code of 5 is reported as UNKNOWN.
                switch (wrapped.getKeyCode()) {
                    case -1:
                        eventType = AccessoryKeyEvent.UNKNOWN;
                        break;
                    case -126:
                        eventType = AccessoryKeyEvent.BACK;
                        break;
                    case 27:
                        eventType = AccessoryKeyEvent.CANCEL;
                        break;
                    case 13:
                        eventType = AccessoryKeyEvent.OK;
                        break;
                    case 0:
                        eventType = AccessoryKeyEvent.NUMERIC;
                        break;
                    default:
                        StringBuilder sb = new StringBuilder();
                        sb.append("Got unknown wrapped.getKey() value: ").append(wrapped.getKeyCode());

                }

                if (listener != null) {
                    // Passes itself as sender, so the listener can tell which handler reported the
                    // key.
                    listener.onKeyEvent(this, eventType);
                }
            } else {
                // A non-normal key notice is serialized and otherwise dropped, with no error
                // raised.
                wrapped.serialize();
            }
        }
        else if(!keyboardStatusReceived && response instanceof MiuraResponseKeyboardStatus) {
            // Marked before the result is checked, so a failed reply is not followed up by a later
            // one.
            keyboardStatusReceived = true;
            if (!isNormalResponse(response)) {
                reportGenericError();
            }
            else {
                if(callback != null) {
                    // Only a normal reply finishes this step. Key press notices are still handled
                    // afterwards, because their branch ignores the flag.
                    callback.onFinished(this);
                }
            }
        }
    }

    @Override
    public final Class[] getResponseClasses() {
        return new Class[] { MiuraResponseKeyboardStatus.class, MiuraUnsolicitedKeyPressed.class };
    }

    @Override
    public final void sendRequest() {
        MiuraCommand command =
                new KeyboardStatusRequest(true).toMessage();
        accessory.sendData(command.serialize());
    }

    @Override
    public final boolean requestAbort() {
        return false;
    }

    @Override
    public final void abort() {
    }
}
