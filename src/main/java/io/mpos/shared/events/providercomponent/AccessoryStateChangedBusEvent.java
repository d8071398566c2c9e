/*
 * Immutable bus event that tells provider listeners an accessory moved to a new AccessoryState.
 */
package io.mpos.shared.events.providercomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.provider.listener.ProviderComponentListener;

/**
 * An accessory became idle, started updating, or its state became unknown.
 */
public final class AccessoryStateChangedBusEvent extends ProviderComponentEvent {

    private final Accessory accessory;
    private final AccessoryState state;

    public AccessoryStateChangedBusEvent(Accessory accessory, AccessoryState state) {
        this.accessory = accessory;
        this.state = state;
    }

    /**
     * Calls the listener's accessory-state callback with the stored accessory and state; each
     * listener it is dispatched to receives the same values.
     */
    @Override
    public void dispatch(ProviderComponentListener listener) {
        listener.onAccessoryStateChange(accessory, state);
    }
}
