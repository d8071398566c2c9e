package io.mpos.internal.processor.listeners;

import io.mpos.accessories.payment.PaymentAccessory;

import java.util.ArrayList;

/**
 * Result of a request for a list of entries belonging to an accessory.
 */
public interface AccessoryListListener {

    /**
     * Only success is reported here. The entries come untyped, as Objects.
     */
    void success(PaymentAccessory accessory, ArrayList<Object> list);
}
