/*
 * Immutable bus event that carries an accessory and the AccessoryCardEvent reported for it.
 */
package io.mpos.shared.events.accessorycomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.provider.listener.AccessoryComponentListener;

/**
 * A card was inserted, removed or swiped on an accessory.
 */
public final class AccessoryCardStateChangedBusEvent extends AccessoryComponentEvent {

    private final Accessory accessory;
    private final AccessoryCardEvent cardEvent;

    public AccessoryCardStateChangedBusEvent(Accessory accessory, AccessoryCardEvent cardEvent) {
        this.accessory = accessory;
        this.cardEvent = cardEvent;
    }

    /**
     * Passes both stored values directly to the listener's card callback. The event holds no other
     * state, so dispatching it to several listeners gives each of them the same pair.
     */
    @Override
    public void dispatch(AccessoryComponentListener listener) {
        listener.onAccessoryCardEvent(accessory, cardEvent);
    }
}
