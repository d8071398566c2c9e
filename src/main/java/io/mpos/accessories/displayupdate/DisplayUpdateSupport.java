package io.mpos.accessories.displayupdate;

import io.mpos.accessories.Accessory;
import io.mpos.transactions.Transaction;

/**
 * Context of a display update.
 */
public interface DisplayUpdateSupport {
    /**
     * An update always names its accessory and the transaction it belongs to.
     */
    Accessory getAccessory();

    Transaction getTransaction();
}
