/*
 * Immutable bus event that records which accessory changed its connection state and what the new
 * state is. Both values are fixed at construction, and only the state has a getter.
 */
package io.mpos.shared.events;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;

/**
 * Posted on the bus when an accessory's connection state changes.
 */
public final class AccessoryConnectionStateChangedEvent {

    private final Accessory accessory;
    private final AccessoryConnectionState connectionState;

    public AccessoryConnectionStateChangedEvent(Accessory accessory, AccessoryConnectionState connectionState) {
        this.accessory = accessory;
        this.connectionState = connectionState;
    }

    public AccessoryConnectionState getConnectionState() {
        return connectionState;
    }
}
