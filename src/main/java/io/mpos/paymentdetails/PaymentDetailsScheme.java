package io.mpos.paymentdetails;

/**
 * An enumeration containing payment detail schemes.
 */
public enum PaymentDetailsScheme {

    /**
     * Unknown
     */
    UNKNOWN,

    /**
     * American Express.
     */
    AMERICAN_EXPRESS,

    /**
     * Diners Club.
     */
    DINERS,

    /**
     * Discover.
     */
    DISCOVER,

    /**
     * JCB.
     */
    JCB,

    /**
     * Maestro.
     */
    MAESTRO,

    /**
     * Mastercard.
     */
    MASTERCARD,

    /**
     * UnionPay.
     */
    UNION_PAY,

    /**
     * Visa.
     */
    VISA,

    /**
     * Visa Electron.
     */
    VISA_ELECTRON
}
