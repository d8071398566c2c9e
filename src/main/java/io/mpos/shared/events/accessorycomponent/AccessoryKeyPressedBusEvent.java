/*
 * Immutable bus event that pairs an accessory with the AccessoryKeyEvent it reported.
 */
package io.mpos.shared.events.accessorycomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.provider.listener.AccessoryComponentListener;

/**
 * A key was pressed on an accessory.
 */
public final class AccessoryKeyPressedBusEvent extends AccessoryComponentEvent {

    private final Accessory accessory;
    private final AccessoryKeyEvent keyEvent;

    public AccessoryKeyPressedBusEvent(Accessory accessory, AccessoryKeyEvent keyEvent) {
        this.accessory = accessory;
        this.keyEvent = keyEvent;
    }

    /**
     * Delivers the pair to the listener's key callback; dispatching again repeats the same call,
     * because nothing is consumed or changed.
     */
    @Override
    public void dispatch(AccessoryComponentListener listener) {
        listener.onAccessoryKeyEvent(accessory, keyEvent);
    }
}
