package io.mpos.transactions;

/**
 * Kind of a refund transaction.
 */
public enum RefundTransactionCode {
    UNKNOWN,
    REFUND_BEFORE_CLEARING,
    REFUND_AFTER_CLEARING,
    PARTIAL_CAPTURE
}
