package io.mpos.transactions;

/**
 * Ways a transaction can be refunded.
 */
public enum RefundDetailsProcess {
    SAME_CARD,
    ANY_CARD,
    WITHOUT_CARD
}
