package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;

/**
 * Display module whose idle screen also ends any text the accessory was asked to keep showing.
 * Subclasses call displayIdleScreen's super before they draw the idle screen.
 */
public abstract class GenericNotificationDisplayModule extends AbstractDisplayModule {

    public GenericNotificationDisplayModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }

    @Override
    public void displayIdleScreen(DisplayIdleScreenListener listener) {
        // Stops any pending delayed idle screen. The listener is not called here; the subclass
        // reports the result.
        cancelDisplayIdleScreenAfterTimeout();
    }
}
