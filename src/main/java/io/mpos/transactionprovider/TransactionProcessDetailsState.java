/*
 * Coarse stages of a transaction process, from creation and reader connection through card
 * handling to its outcomes.
 */
package io.mpos.transactionprovider;

public enum TransactionProcessDetailsState {

    CREATED,
    CONNECTING_TO_ACCESSORY,
    PREPARING,
    INITIALIZING_TRANSACTION,
    WAITING_FOR_CARD_PRESENTATION,
    WAITING_FOR_CARD_REMOVAL,
    PROCESSING,
    APPROVED,
    DECLINED,
    ABORTED,
    FAILED,
    NOT_REFUNDABLE,

}
