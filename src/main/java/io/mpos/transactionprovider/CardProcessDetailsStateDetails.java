/*
 * Finer steps returned by CardProcessDetails.getStateDetails; connecting to the accessory splits
 * into update check, update and waiting for the reader.
 */
package io.mpos.transactionprovider;

/**
 * Detailed state of a card reading process.
 */
public enum CardProcessDetailsStateDetails {
    INITIALIZED,
    CONNECTING_TO_ACCESSORY,
    CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE,
    CONNECTING_TO_ACCESSORY_UPDATING,
    CONNECTING_TO_ACCESSORY_WAITING_FOR_READER,
    WAITING_FOR_CARD_PRESENTATION,
    COMPLETED,
    ABORTED,
    FAILED
}
