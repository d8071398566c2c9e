/*
 * Receipt printing on an accessory: printReceipt starts a print, and each registered
 * ReceiptPrintingListener hears how it ended, with the receipt named in every result.
 */
package io.mpos.accessories.components.printer;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.transactions.receipts.Receipt;

/**
 * Prints receipts on the accessory.
 */
public interface PrinterAccessoryComponent extends AccessoryComponent {
    PrinterAccessoryComponentState getState();

    void printReceipt(Receipt receipt);

    void addListener(ReceiptPrintingListener listener);

    void removeListener(ReceiptPrintingListener listener);
}
