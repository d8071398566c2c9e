package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * State of a receipt printing process.
 */
public interface PrintingProcessDetails {
    /**
     * getStateDetails refines getState, e.g. FAILED_PRINTER_ERROR_COVER_OPEN within FAILED.
     */
    PrintingProcessDetailsState getState();

    PrintingProcessDetailsStateDetails getStateDetails();

    MposError getError();

    String[] getInformation();
}
