/*
 * Twelve plain constants, NONE first and REFUND last, with no fields or methods of their own.
 */
package io.mpos.accessories.payment;

/**
 * Features a payment accessory offers.
 */
public enum PaymentAccessoryFeatures {
    NONE,
    DISPLAY,
    KEYPAD,
    ICC,
    MAGNETIC_STRIPE,
    NFC,
    EMV_KERNEL,
    OFFLINE_PIN,
    PIN_ENCRYPTION,
    SRED_ENCRYPTION,
    ONLINE_TRANSACTIONS,
    REFUND
}
