/*
 * Stores a card scheme name and MagstripeInformation in a DefaultPaymentDetails data map under
 * fixed keys, and merges those values from another wrapper; getters return null for keys that were
 * never set.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;

public class PaymentDetailsMagstripeWrapper {

    private static final String KEY_MAGSTRIPE_SCHEME = "magstripe_payment_details_wrapper_scheme";
    private static final String KEY_MAGSTRIPE_MAGSTRIPE = "magstripe_payment_details_wrapper_magstripe";

    DefaultPaymentDetails wrappedDetails;

    public PaymentDetailsMagstripeWrapper(PaymentDetails details) {
        this((DefaultPaymentDetails) details);
    }

    /**
     * Null is rejected here; the PaymentDetails constructor delegates to this one after a cast
     * that fails for other PaymentDetails implementations.
     */
    public PaymentDetailsMagstripeWrapper(DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails != null) {
            this.wrappedDetails = wrappedDetails;
        } else {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }
    }

    public MagstripeInformation getMagstripeInformation() {
        return (MagstripeInformation) wrappedDetails.getData().get(KEY_MAGSTRIPE_MAGSTRIPE);
    }

    public String getSchemeName() {
        return (String) wrappedDetails.getData().get(KEY_MAGSTRIPE_SCHEME);
    }

    /**
     * Overwrites the scheme name only when the other wrapper's is non-null; existing
     * MagstripeInformation is merged in place, otherwise the incoming object is stored.
     */
    public void mergeWithPaymentDetailsMagstripeWrapper(PaymentDetailsMagstripeWrapper wrapper) {
        if (wrapper != null) {
            if (wrapper.getSchemeName() != null) {
                setSchemeName(wrapper.getSchemeName());
            }
            if (wrapper.getMagstripeInformation() != null) {
                if (getMagstripeInformation() == null) {
                    setMagstripeInformation(wrapper.getMagstripeInformation());
                } else {
                    getMagstripeInformation().mergeWithMagstripeInformation(wrapper.getMagstripeInformation());
                }
            }
        }
    }

    public void setMagstripeInformation(MagstripeInformation information) {
        wrappedDetails.getData().put(KEY_MAGSTRIPE_MAGSTRIPE, information);
    }

    public void setSchemeName(String schemeName) {
        wrappedDetails.getData().put(KEY_MAGSTRIPE_SCHEME, schemeName);
    }
}
