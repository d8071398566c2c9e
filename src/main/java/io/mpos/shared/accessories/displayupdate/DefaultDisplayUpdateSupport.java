/*
 * Pairs an accessory with a transaction and compares instances by both, each through its own
 * equals, with null matching only null.
 */
package io.mpos.shared.accessories.displayupdate;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.transactions.Transaction;

public class DefaultDisplayUpdateSupport implements DisplayUpdateSupport {
    Accessory mAccessory;
    /**
     * The constructor leaves this null.
     */
    Transaction mTransaction;

    public DefaultDisplayUpdateSupport(Accessory accessory) {
        mAccessory = accessory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultDisplayUpdateSupport)) return false;

        DefaultDisplayUpdateSupport that = (DefaultDisplayUpdateSupport) o;

        if (mAccessory != null ? !mAccessory.equals(that.mAccessory) : that.mAccessory != null)
            return false;
        if (mTransaction != null ? !mTransaction.equals(that.mTransaction) : that.mTransaction != null)
            return false;

        return true;
    }

    @Override
    public Accessory getAccessory() {
        return mAccessory;
    }

    @Override
    public Transaction getTransaction() {
        return mTransaction;
    }

    /**
     * Mirrors equals as 31 * accessoryHash + transactionHash, with 0 for null, so two instances
     * built from equal accessories share a hash.
     */
    @Override
    public int hashCode() {
        int result = mAccessory != null ? mAccessory.hashCode() : 0;
        result = 31 * result + (mTransaction != null ? mTransaction.hashCode() : 0);
        return result;
    }
}
