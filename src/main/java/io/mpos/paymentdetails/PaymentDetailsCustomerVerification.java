package io.mpos.paymentdetails;

/**
 * How the customer was verified.
 */
public enum PaymentDetailsCustomerVerification {
    /**
     * Ordinals shift if values are inserted, so add new values at the end.
     */
    UNKNOWN,
    NONE,
    SIGNATURE,
    PIN,
    PIN_AND_SIGNATURE,
    CUSTOMER_DEVICE
}
