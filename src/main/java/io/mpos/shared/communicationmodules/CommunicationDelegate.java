package io.mpos.shared.communicationmodules;

import io.mpos.accessories.AccessoryConnectionState;

/**
 * Receives a communication module's connection changes and incoming data.
 */
public interface CommunicationDelegate {
    void connectionStateChanged(AccessoryConnectionState connectionState);

    /**
     * Receives raw bytes; this interface imposes no message type on them.
     */
    void onIncomingData(byte[] data);
}
