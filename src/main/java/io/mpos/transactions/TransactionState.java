/*
 * Stages of a single transaction, from IDLE through the card, PIN, signature and identification
 * waits to ENDED.
 */
package io.mpos.transactions;

/**
 * The state of a transaction.
 */
public enum TransactionState {

    UNKNOWN,
    IDLE,
    AWAITING_CARD,
    AWAITING_CARD_REMOVAL,
    AWAITING_CARD_IDENTIFICATION,
    AWAITING_APPLICATION_SELECTION,
    AWAITING_AMOUNT_CONFIRMATION,
    AWAITING_PIN,
    AWAITING_EXECUTION,
    AWAITING_SIGNATURE,
    AWAITING_IDENTIFICATION,
    AWAITING_COMPLETION,
    ENDED

}
