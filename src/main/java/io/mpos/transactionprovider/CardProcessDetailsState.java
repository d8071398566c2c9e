package io.mpos.transactionprovider;

/**
 * State of a card reading process.
 */
public enum CardProcessDetailsState {
    /**
     * Coarse states; COMPLETED, ABORTED and FAILED are outcomes, the rest are steps.
     */
    CREATED,
    CONNECTING_TO_ACCESSORY,
    WAITING_FOR_CARD_PRESENTATION,
    COMPLETED,
    ABORTED,
    FAILED
}
