package io.mpos.transactions;

/**
 * Whether a transaction can be refunded.
 */
public enum RefundDetailsStatus {
    NON_REFUNDABLE,
    REFUNDABLE_FULL_ONLY,
    REFUNDABLE_PARTIAL_AND_FULL,
    REFUNDED
}
