package io.mpos.refund.emv;

/**
 * Details payment/refund phases for internal state management.
 */
public enum PaymentPhase {
    /**
     * Phases advance in declaration order; ABORT can follow any of them.
     */
    PREPAYMENT,
    IN_PAYMENT,
    POST_PAYMENT,
    ABORT
}
