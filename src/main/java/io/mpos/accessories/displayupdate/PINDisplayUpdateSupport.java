package io.mpos.accessories.displayupdate;

import io.mpos.paymentdetails.PinInformation;

/**
 * Context of a PIN display update.
 */
public interface PINDisplayUpdateSupport extends DisplayUpdateSupport {
    /**
     * This adds the PIN details to the accessory and transaction context.
     */
    PinInformation getPinInformation();
}
