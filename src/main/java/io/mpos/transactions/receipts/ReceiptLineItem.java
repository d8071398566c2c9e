package io.mpos.transactions.receipts;

/**
 * One labelled line of a receipt.
 */
public interface ReceiptLineItem {
    ReceiptLineItemKey getKey();

    String getLabel();

    String getValue();
}
