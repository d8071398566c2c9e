/*
 * Declares subscriptions to changes the accessory reports: its operating state, battery, card
 * slot, key presses and PIN entry. Each subscription takes a listener with success, update and
 * failure callbacks, and the update callback carries the changed value.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;

/**
 * Subscriptions to the status changes a payment accessory reports on its own (state, battery,
 * card slot, keys, PIN entry).
 */
public abstract class AbstractStatusModule extends AbstractModule {

    public AbstractStatusModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }

    public abstract void attachToAccessoryStatusUpdates(AccessoryStatusUpdateListener listener);

    /**
     * Battery updates deliver both an AccessoryBatteryState and an integer level.
     */
    public abstract void attachToBatteryStatusUpdates(AccessoryBatteryStatusUpdateListener listener);

    public abstract void attachToCardStatusUpdates(AccessoryCardStatusUpdateListener listener);

    public abstract void attachToKeyPressedUpdates(AccessoryKeyUpdateListener listener);

    /**
     * PIN updates pair an AccessoryPinEvent with an integer digit count.
     */
    public abstract void attachToPinUpdates(AccessoryPinUpdateListener listener);
}
