package io.mpos.shared.transactions;

import io.mpos.transactions.ShopperDetails;

/**
 * The shopper of a transaction: identifier and e-mail address, both null until known.
 */
public class DefaultShopperDetails implements ShopperDetails {

    private String mIdentifier;
    private String mEmail;

    /**
     * Copies the values other holds, so a partial update never clears what is known here. other
     * must be a DefaultShopperDetails.
     */
    public void mergeWithShopperDetails(ShopperDetails other) {
        // Throws ClassCastException for other ShopperDetails implementations. Null fields in other
        // never overwrite, so only the setters can clear a value.
        DefaultShopperDetails details = (DefaultShopperDetails) other;
        if (details.mIdentifier != null) {
            mIdentifier = details.mIdentifier;
        }
        if (details.mEmail != null) {
            mEmail = details.mEmail;
        }
    }

    /**
     * Unlike a merge, a setter stores null too.
     */
    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    @Override
    public String toString() {
        return "DefaultShopperDetails{mIdentifier='" + mIdentifier + "', mEmail='" + mEmail + "'}";
    }
}
