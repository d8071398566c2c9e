package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.transactions.receipts.Receipt;

/**
 * A running print of a receipt on a printer accessory.
 */
public interface PrintingProcess {

    boolean canAbort();

    boolean requestAbort();

    Accessory getAccessory();

    /**
     * The component of getAccessory that prints, alongside the receipt being printed.
     */
    PrinterAccessoryComponent getPrinterAccessoryComponent();

    Receipt getReceipt();
}
