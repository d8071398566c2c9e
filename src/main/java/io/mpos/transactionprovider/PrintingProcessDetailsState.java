package io.mpos.transactionprovider;

/**
 * State of a receipt printing process.
 */
public enum PrintingProcessDetailsState {
    /**
     * There is no completed value; SENT_TO_PRINTER is the furthest state short of failure or
     * abort.
     */
    CREATED,
    FETCHING_TRANSACTION,
    CONNECTING_TO_PRINTER,
    SENDING_TO_PRINTER,
    SENT_TO_PRINTER,
    ABORTED,
    FAILED
}
