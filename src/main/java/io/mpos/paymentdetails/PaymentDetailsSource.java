package io.mpos.paymentdetails;

/**
 * How the card was read.
 */
public enum PaymentDetailsSource {
    UNKNOWN,
    /**
     * A swipe taken after the chip could not be used.
     */
    MAGNETIC_STRIPE,
    MAGNETIC_STRIPE_FALLBACK,
    ICC,
    NFC_ICC,
    NFC_MAGSTRIPE,
    MANUAL
}
