/*
 * Each attach method calls its listener's success directly, on the caller's thread, and never
 * stores the listener. The battery and card subscriptions put the accessory's current values into
 * that one success call. The key and PIN subscriptions pass only the accessory.
 */
package io.mpos.internal.mock.modules;

import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.mock.accessory.MockPaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;

/**
 * Status module of the mock reader: every subscription succeeds and no update ever follows.
 */
public class MockStatusModule extends AbstractStatusModule {

    public MockStatusModule(MockPaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void attachToAccessoryStatusUpdates(AccessoryStatusUpdateListener listener) {
        listener.success(mAccessory);
    }

    @Override
    public void attachToBatteryStatusUpdates(AccessoryBatteryStatusUpdateListener listener) {
        // The battery state and level are read from the accessory when this is called and sent
        // with the success.
        listener.success(mAccessory, mAccessory.getBatteryState(), mAccessory.getBatteryLevel());
    }

    @Override
    public void attachToCardStatusUpdates(AccessoryCardStatusUpdateListener listener) {
        // A present card maps to INSERTED and an absent one to REMOVED; this module reports no
        // other card event.
        listener.success(mAccessory, mAccessory.isCardPresent() ? AccessoryCardEvent.INSERTED : AccessoryCardEvent.REMOVED);
    }

    @Override
    public void attachToKeyPressedUpdates(AccessoryKeyUpdateListener listener) {
        // Key presses and PIN updates carry no initial value, only the accessory.
        listener.success(mAccessory);
    }

    @Override
    public void attachToPinUpdates(AccessoryPinUpdateListener listener) {
        listener.success(mAccessory);
    }
}
