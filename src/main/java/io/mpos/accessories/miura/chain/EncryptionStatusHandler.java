/*
 * Queries the accessory's point-to-point encryption status and reports two states, the terminal
 * state and the key state, to an EncryptionDetailsListener. sendRequest sends the P2PE status
 * command. When a normal MiuraResponseP2PEStatus2 arrives, its key flag and terminal flag are each
 * mapped one-to-one onto EncryptionDetailsState and passed on together. An abnormal response
 * reports a generic error, which notifyError routes to the listener's onError. The base class
 * receives a null callback, so this listener is the only way results leave the handler.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.EncryptionDetailsListener;
import io.mpos.accessories.miura.messages.commands.P2PEStatusCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseP2PEStatus2;
import io.mpos.accessories.miura.messages.response.P2PEStatusFlags;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.errors.DefaultMposError;

public final class EncryptionStatusHandler extends AbstractMiuraChainHandler {

    /**
     * Receives both the state change and errors; when it is null, both are dropped.
     */
    private EncryptionDetailsListener listener;

    public EncryptionStatusHandler(MiuraPaymentAccessory accessory, EncryptionDetailsListener listener) {
        super(accessory, null);
        this.listener = listener;
    }

    @Override
    protected void notifyError(DefaultMposError error) {
        if (this.listener != null) {
            listener.onError(this, error);
        }
    }

    @Override
    public Class[] getResponseClasses() {
        return new Class[] {
                MiuraResponseP2PEStatus2.class
        };
    }

    @Override
    public void sendRequest() {
        P2PEStatusCommand command = new P2PEStatusCommand();

        accessory.sendData(command.toMessage().serialize());
    }

    @Override
    public void onResponse(MiuraResponse response) {
        if (response instanceof MiuraResponseP2PEStatus2) {
            // The inverted test is deliberate: isNormalResponse being true is the success path in
            // every handler here, and false means a generic error.
            if (!isNormalResponse(response)) {
                reportGenericError();
            } else {
                MiuraResponseP2PEStatus2 status = (MiuraResponseP2PEStatus2)response;

                // Both states start as UNKNOWN so that a flag matching none of the cases below
                // still yields a defined state; for example, an unlisted key flag leaves keyState
                // UNKNOWN while the terminal flag is still mapped.
                EncryptionDetailsState keyState = EncryptionDetailsState.UNKNOWN;
                EncryptionDetailsState terminalState = EncryptionDetailsState.UNKNOWN;

                switch (status.getKeyStatus()) {
                    case P2PEStatusFlags.UNKNOWN:
                        keyState = EncryptionDetailsState.UNKNOWN;
                        break;
                    case P2PEStatusFlags.NOT_INITIALIZED:
                        keyState = EncryptionDetailsState.NOT_INITIALIZED;
                        break;
                    case P2PEStatusFlags.AWAITING_KEYS:
                        keyState = EncryptionDetailsState.AWAITING_KEYS;
                        break;
                    case P2PEStatusFlags.ERROR:
                        keyState = EncryptionDetailsState.ERROR;
                        break;
                    case P2PEStatusFlags.READY:
                        keyState = EncryptionDetailsState.READY;
                        break;
                }

                // The terminal flag is mapped independently of the key flag, with the same
                // case-for-case correspondence.
                switch (status.getTerminalStatus()) {
                    case P2PEStatusFlags.UNKNOWN:
                        terminalState = EncryptionDetailsState.UNKNOWN;
                        break;
                    case P2PEStatusFlags.NOT_INITIALIZED:
                        terminalState = EncryptionDetailsState.NOT_INITIALIZED;
                        break;
                    case P2PEStatusFlags.AWAITING_KEYS:
                        terminalState = EncryptionDetailsState.AWAITING_KEYS;
                        break;
                    case P2PEStatusFlags.ERROR:
                        terminalState = EncryptionDetailsState.ERROR;
                        break;
                    case P2PEStatusFlags.READY:
                        terminalState = EncryptionDetailsState.READY;
                        break;
                }

                if (listener != null) {
                    // The terminal state is passed before the key state, the reverse of the order
                    // in which they are computed.
                    listener.onEncryptionDetailsChanged(this, terminalState, keyState);
                }
            }
        }
    }

}
