package io.mpos.transactionprovider;

/**
 * Status and completion of a receipt print.
 */
public interface PrintingProcessListener {
    void onStatusChanged(PrintingProcess printingProcess, PrintingProcessDetails details);

    /**
     * Gets the same details type as onStatusChanged, holding the final state.
     */
    void onCompleted(PrintingProcess printingProcess, PrintingProcessDetails details);
}
