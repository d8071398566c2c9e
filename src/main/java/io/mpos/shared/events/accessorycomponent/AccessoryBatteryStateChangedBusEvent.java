/*
 * Immutable bus event for a battery change on an accessory; dispatch passes its three values to a
 * component listener's battery callback.
 */
package io.mpos.shared.events.accessorycomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.provider.listener.AccessoryComponentListener;

/**
 * An accessory's battery state or level changed.
 */
public final class AccessoryBatteryStateChangedBusEvent extends AccessoryComponentEvent {

    private final Accessory accessory;
    private final AccessoryBatteryState batteryState;
    private final int batteryLevel;

    public AccessoryBatteryStateChangedBusEvent(Accessory accessory, AccessoryBatteryState batteryState, int batteryLevel) {
        this.accessory = accessory;
        this.batteryState = batteryState;
        this.batteryLevel = batteryLevel;
    }

    /**
     * Forwards the stored values unchanged on the calling thread, so the listener receives the
     * same accessory, state and level given to the constructor.
     */
    @Override
    public void dispatch(AccessoryComponentListener listener) {
        listener.onAccessoryBatteryEvent(accessory, batteryState, batteryLevel);
    }
}
