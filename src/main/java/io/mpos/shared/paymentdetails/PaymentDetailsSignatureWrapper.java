package io.mpos.shared.paymentdetails;

/**
 * Some PaymentDetails attributes (e.g. CustomerVerification) require a signature. This class wraps the underlying PaymentDetails object for an eased setter and getter usage.
 */
public class PaymentDetailsSignatureWrapper {

    /**
     * Keys are prefixed so they do not collide with other wrappers' entries in the same shared
     * data map.
     */
    private static final String KEY_SIGNATURE = "signature_payment_details_wrapper_signature";
    private static final String KEY_SIGNATURE_TYPE = "signature_payment_details_wrapper_type";

    DefaultPaymentDetails wrappedDetails;

    /**
     * Creates an instance of <code>PaymentDetailsSignatureWrapper</code> which wraps around an already existing <code>DefaultPaymentDetails</code> object.
     *
     * @param wrappedDetails The “wrapped” <code>DefaultPaymentDetails</code> object.
     */
    public PaymentDetailsSignatureWrapper(DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails != null) {
            this.wrappedDetails = wrappedDetails;
        } else {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }
    }

    /**
     * Returns the signature.
     *
     * @return The signature as a byte[].
     */
    public byte[] getSignature() {
        return (byte[]) wrappedDetails.getData().get(KEY_SIGNATURE);
    }

    /**
     * Returns the type of the signature.
     *
     * @return The type of the signature as a {@link SignatureType}.
     */
    public SignatureType getType() {
        SignatureType ret;
        // The type is stored as the enum constant's name. A missing entry reads as UNKNOWN, while
        // a string that names no constant makes valueOf throw IllegalArgumentException.
        String tmp = (String) wrappedDetails.getData().get(KEY_SIGNATURE_TYPE);
        if (tmp != null) {
            ret = SignatureType.valueOf(tmp);
        } else {
            ret = SignatureType.UNKNOWN;
        }
        return ret;
    }

    /**
     * Sets the signature.
     *
     * @param signature The signature as a byte[].
     */
    public void setSignature(byte[] signature) {
        wrappedDetails.getData().put(KEY_SIGNATURE, signature);
    }

    /**
     * Sets the type of the signature. May be one of {@link SignatureType}.
     *
     * @param type The type of the signature.
     */
    public void setType(SignatureType type) {
        // A null type throws NullPointerException here. The enum does not override toString, so
        // the stored name round-trips through valueOf in getType.
        wrappedDetails.getData().put(KEY_SIGNATURE_TYPE, type.toString());
    }

    /**
     * Signature type. May be one the following.
     */
    public enum SignatureType {
        /**
         * The signature type is unknown.
         */
        UNKNOWN,
        /**
         * Signature was captured digitally.
         */
        DIGITAL,
        /**
         * Signature was done on printed receipt.
         */
        ON_RECEIPT
    }
}
