package io.mpos.comlinks.bluetooth.discovery;

import io.mpos.errors.MposError;

/**
 * Connection events and data of a Bluetooth link.
 */
public interface BluetoothListener {
    void onConnected(String address);

    void onConnectedButUnavailable(String address);

    void onDisconnected(String address);

    void onIncomingData(byte[] data);

    void onError(MposError error);
}
