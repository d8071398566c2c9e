package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.AccessoryState;

/**
 * Device state changes the reader reports on its own.
 */
public interface DeviceStatusListener {
    /**
     * MiuraStatusModule passes every state on to its listener as an update.
     */
    void onDeviceStatus(AccessoryState state);
}
