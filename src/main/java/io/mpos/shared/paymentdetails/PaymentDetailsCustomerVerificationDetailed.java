package io.mpos.shared.paymentdetails;

/**
 * Backend-internal (Client <-> Backend API) representation of a customer verification as included in {@link DefaultPaymentDetails}.
 * Value mapping from {@link PaymentDetailsCustomerVerification} to available API values does not provide a 1:1 mapping.
 * Therefore we need a mapping from the API enum value to backend values.
 */
public enum PaymentDetailsCustomerVerificationDetailed {
    /**
     * Default value for uninitialized customer verification
     */
    UNKNOWN(""),
    /**
     * No customer verification took place
     */
    NONE("NO_CVM"),
    /**
     * Customer was verified by using a signature
     */
    SIGNATURE("SIGNATURE"),
    /**
     * Customer was verified by using a (offline) PIN not enciphered
     */
    PIN_OFFLINE_PLAINTEXT("PIN_PLAINTEXT_BY_ICC"),
    /**
     * Customer was verified by using a (offline) PIN not enciphered and a signature
     */
    PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE("PIN_PLAINTEXT_BY_ICC_AND_SIGNATURE"),
    /**
     * Customer was verified by using a (offline) PIN enciphered
     */
    PIN_OFFLINE_ENCIPHERED("PIN_ENCIPHERED_BY_ICC"),
    /**
     * Customer was verified by using a (offline) PIN enciphered and a signature
     */
    PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE("PIN_ENCIPHERED_BY_ICC_AND_SIGNATURE"),
    /**
     * Customer was verified by using a (online) PIN
     */
    PIN_ONLINE("PIN_ENCIPHERED_ONLINE"),
    /**
     * Customer was verified by some customer device
     */
    CUSTOMER_DEVICE("CARDHOLDER_DEVICE");

    /**
     * Backend string for this constant, fixed at construction. Several constants exist because the
     * API value has no 1:1 match, so callers translate only through this field. Every constant
     * passes a non-null literal.
     */
    private String backendValue;

    private PaymentDetailsCustomerVerificationDetailed(final String backendValue) {
        this.backendValue = backendValue;
    }

    /**
     * Returns the payment details customer verification values as returned from the merchant backend
     *
     * @return backend value string representation
     */
    public String getBackendValue() {
        // Never null for any constant. UNKNOWN yields the empty string, not a missing value.
        return backendValue;
    }
}
