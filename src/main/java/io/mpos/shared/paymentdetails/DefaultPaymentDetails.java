/*
 * Holds the scheme, source, customer verification and a string-keyed data map for one payment. It
 * derives a receipt-ready masked account number from whichever card data the source implies.
 * Card-specific details are reached through a PaymentDetailsIccWrapper or
 * PaymentDetailsMagstripeWrapper built around this object: ICC, NFC_ICC and NFC_MAGSTRIPE go the
 * ICC way, and the two magnetic stripe sources go the magstripe way. There are two ways to combine
 * with another instance. applyOtherPaymentDetails overwrites, while mergeWithPaymentDetails only
 * fills fields still UNKNOWN and then merges card data.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.provider.CardHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of the {@link io.mpos.paymentdetails.PaymentDetails} interface.
 */
public class DefaultPaymentDetails implements PaymentDetails {

    private PaymentDetailsScheme mScheme;
    private PaymentDetailsSource mSource;
    private boolean mFallback;
    private PaymentDetailsCustomerVerification mCustomerVerification;
    private PaymentDetailsCustomerVerificationDetailed mCustomerVerificationDetailed;
    /**
     * Extra values keyed by string. The map is created once in the no-argument constructor and
     * never replaced, so getData hands out this same live map.
     */
    private Map<String, Object> mData;

    /**
     * Starts each enum field at UNKNOWN rather than null, which is the value
     * mergeWithPaymentDetails tests for before filling a field; the fallback flag starts false.
     */
    public DefaultPaymentDetails() {
        mData = new HashMap<String, Object>();
        mScheme = PaymentDetailsScheme.UNKNOWN;
        mSource = PaymentDetailsSource.UNKNOWN;
        mCustomerVerification = PaymentDetailsCustomerVerification.UNKNOWN;
        mCustomerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;

    }
    DefaultPaymentDetails(PaymentDetailsScheme scheme, PaymentDetailsSource source, PaymentDetailsCustomerVerification customerVerification) {
        // Runs the no-argument constructor first so the data map exists before the given values
        // replace the UNKNOWN defaults.
        this();
        this.mScheme = scheme;
        this.mSource = source;
        this.mCustomerVerification = customerVerification;
        this.mCustomerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
    }


    /**
     * Overwrites source, scheme and customer verification unconditionally, even with null. It adds
     * the other map's entries on top of this map: equal keys are replaced, and keys only present
     * here stay. The fallback flag and the detailed verification keep this object's values.
     */
    public void applyOtherPaymentDetails(DefaultPaymentDetails paymentDetails) {
        mSource = paymentDetails.getSource();
        mScheme = paymentDetails.getScheme();
        mCustomerVerification = paymentDetails.getCustomerVerification();
        Map<String, Object> paymentDetailsData = paymentDetails.getData();
        if(paymentDetailsData!=null) {
            for(Object key : paymentDetailsData.keySet()) {
                Object value = paymentDetailsData.get(key);
                this.mData.put((String) key, value);
            }
        }
    }

    @Override
    public PaymentDetailsCustomerVerification getCustomerVerification() {
        return mCustomerVerification;
    }

    public PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailed() {
        return mCustomerVerificationDetailed;
    }

    /**
     * Returns the map itself, not a copy, so callers writing into it change this object's data.
     */
    public Map<String, Object> getData() {
        return mData;
    }

    @Override
    public String getMaskedAccountNumber() {
        // Stays null when the source is null, UNKNOWN or any value not listed below, or when the
        // matching wrapper finds no card information.
        String result = null;
        if(mSource!=null) {
            switch (mSource) {
                case ICC:
                case NFC_ICC:
                case NFC_MAGSTRIPE: {
                    // Chip and contactless sources take the number from the ICC information and
                    // let CardHelper reformat it for the receipt.
                    PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this);
                    if(iccWrapper.getIccInformation()!=null) {
                        result = CardHelper.maskedAccountNumberForReceiptFromAccountNumber(iccWrapper.getIccInformation().getMaskedAccountNumber());
                    }
                    break;
                }
                case MAGNETIC_STRIPE:
                case MAGNETIC_STRIPE_FALLBACK: {
                    // Magnetic stripe and its fallback read the magstripe information instead,
                    // with the same receipt formatting.
                    PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(this);
                    if(magstripeWrapper.getMagstripeInformation()!=null) {
                        result = CardHelper.maskedAccountNumberForReceiptFromAccountNumber(magstripeWrapper.getMagstripeInformation().getMaskedAccountNumber());
                    }
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public PaymentDetailsScheme getScheme() {
        return mScheme;
    }

    @Override
    public PaymentDetailsSource getSource() {
        return mSource;
    }

    public boolean isFallback() {
        return mFallback;
    }

    @Override
    public String toString() {
        return "DefaultPaymentDetails{" +
                "type=" + mScheme +
                ", mSource=" + mSource +
                ", mCustomerVerification=" + mCustomerVerification +
                ", mData=" + mData +
                '}';
    }


    public void setCustomerVerification(PaymentDetailsCustomerVerification customerVerification) {
        this.mCustomerVerification = customerVerification;
    }

    public void setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed mCustomerVerificationDetailed) {
        this.mCustomerVerificationDetailed = mCustomerVerificationDetailed;
    }

    public void setFallback(boolean fallback) {
        this.mFallback = fallback;
    }
    public void setScheme(PaymentDetailsScheme scheme) {
        this.mScheme = scheme;
    }
    public void setSource(PaymentDetailsSource source) {
        this.mSource = source;
    }

    /**
     * True only for ICC, NFC_ICC and NFC_MAGSTRIPE. Calling equals on the constants makes a null
     * source return false instead of throwing.
     */
    public boolean sourceHasICCData() {
        return PaymentDetailsSource.ICC.equals(mSource) ||
                PaymentDetailsSource.NFC_ICC.equals(mSource) ||
                PaymentDetailsSource.NFC_MAGSTRIPE.equals(mSource);
    }

    @Override
    public void mergeWithPaymentDetails(PaymentDetails paymentDetails) {
        // Each field is taken from the other object only if it is non-null there and still UNKNOWN
        // here, so values already known here win. A field set to null here is not filled, because
        // null is not UNKNOWN.
        if(paymentDetails.getSource()!=null && mSource== PaymentDetailsSource.UNKNOWN) {
            this.mSource = paymentDetails.getSource();
        }
        if(paymentDetails.getScheme()!=null && this.mScheme==PaymentDetailsScheme.UNKNOWN) {
            this.mScheme = paymentDetails.getScheme();
        }
        if(paymentDetails.getCustomerVerification()!=null &&
                this.mCustomerVerification==PaymentDetailsCustomerVerification.UNKNOWN) {
            this.mCustomerVerification = paymentDetails.getCustomerVerification();
        }

        // The choice uses this object's source after the fill above. For example, UNKNOWN here and
        // NFC_ICC in the other becomes NFC_ICC, so ICC data is merged. Any source outside the
        // three ICC values, including UNKNOWN or null, merges magstripe data.
        if(sourceHasICCData()) {
            PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(this);
            PaymentDetailsIccWrapper otherPaymentDetailsIccWrapper = new PaymentDetailsIccWrapper(paymentDetails);
            paymentDetailsIccWrapper.mergeWithPaymentDetailsICCWrapper(otherPaymentDetailsIccWrapper);
        } else {
            PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(this);
            PaymentDetailsMagstripeWrapper otherPaymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
            paymentDetailsMagstripeWrapper.mergeWithPaymentDetailsMagstripeWrapper(otherPaymentDetailsMagstripeWrapper);
        }
    }
}
