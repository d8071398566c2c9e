package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;

/**
 * Base of the modules a payment accessory is made of (card processing, display, interaction,
 * security, status, system, log).
 */
public abstract class AbstractModule {

    /**
     * Set once by the constructor; subclasses and callers read it directly.
     */
    public final PaymentAccessory mAccessory;

    public AbstractModule(PaymentAccessory paymentAccessory) {
        mAccessory = paymentAccessory;
    }
}
