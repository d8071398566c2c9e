/*
 * Finer steps returned by PrintingProcessDetails.getStateDetails; failure has two printer
 * variants, cover open and paper low or out.
 */
package io.mpos.transactionprovider;

/**
 * Detailed state of a receipt printing process.
 */
public enum PrintingProcessDetailsStateDetails {
    INITIALIZED,
    FETCHING_TRANSACTION,
    CONNECTING_TO_PRINTER,
    CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER,
    SENDING_CHECKING_PRINTER_STATE,
    SENDING_TO_PRINTER,
    SENT_TO_PRINTER,
    ABORTED,
    FAILED,
    FAILED_PRINTER_ERROR_COVER_OPEN,
    FAILED_PRINTER_ERROR_PAPER_LOW_OR_OUT
}
