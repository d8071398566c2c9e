/*
 * Adds no operations to AbstractModule and only ties a log module to its accessory.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;

/**
 * Log of a payment accessory.
 */
public abstract class AbstractLogModule extends AbstractModule {

    public AbstractLogModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }
}
