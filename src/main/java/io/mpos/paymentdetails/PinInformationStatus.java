package io.mpos.paymentdetails;

/**
 * Progress of a PIN entry.
 */
public enum PinInformationStatus {
    /**
     * Ordinals follow declaration order, so add new values at the end.
     */
    STARTED,
    UPDATED,
    COMPLETED,
    INCORRECT,
    LAST_TRY
}
