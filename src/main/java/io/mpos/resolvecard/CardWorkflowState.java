/*
 * States that select which prompt and card interfaces resolution offers next.
 */
package io.mpos.resolvecard;

public enum CardWorkflowState {
    CARD_NOT_SUPPORTED,
    WAITING_FOR_CARD,
    WAITING_FOR_CARD_ICC_ONLY,
    WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE,
    INSERT_REQUIRED,
    MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR,
    MAGSTRIPE_FALLBACK_ALLOWED_WITHOUT_FALLBACK_INDICATOR,
}
