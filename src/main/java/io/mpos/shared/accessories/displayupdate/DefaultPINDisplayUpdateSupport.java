/*
 * Extends the display-update pair with PIN information, and for this subtype identity rests on
 * that PIN information alone. The accessory goes to the parent constructor, yet both accessor
 * overrides here return null.
 */
package io.mpos.shared.accessories.displayupdate;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.PINDisplayUpdateSupport;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.transactions.Transaction;

public class DefaultPINDisplayUpdateSupport extends DefaultDisplayUpdateSupport implements PINDisplayUpdateSupport {
    PinInformation mPinInformation;

    public DefaultPINDisplayUpdateSupport(Accessory accessory, PinInformation pinInformation) {
        super(accessory);
        mPinInformation = pinInformation;
    }

    /**
     * Ignores the accessory and transaction held by the parent, so two instances with equal PIN
     * information are equal whatever accessory they were built with; null PIN information matches
     * only null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultPINDisplayUpdateSupport)) return false;

        DefaultPINDisplayUpdateSupport that = (DefaultPINDisplayUpdateSupport) o;

        if (mPinInformation != null ? !mPinInformation.equals(that.mPinInformation) : that.mPinInformation != null)
            return false;

        return true;
    }

    @Override
    public Accessory getAccessory() {
        return null;
    }

    @Override
    public PinInformation getPinInformation() {
        return mPinInformation;
    }

    @Override
    public Transaction getTransaction() {
        return null;
    }

    /**
     * Matches equals by hashing the PIN information only, giving 0 when it is null.
     */
    @Override
    public int hashCode() {
        return mPinInformation != null ? mPinInformation.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DefaultPINDisplayUpdateSupport{" +
                "mPinInformation=" + mPinInformation +
                '}';
    }
}
