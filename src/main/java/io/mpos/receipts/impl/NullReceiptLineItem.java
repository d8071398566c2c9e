/*
 * Line item returned for a key with no entry: it keeps the key and reports null label and value,
 * so callers can use the item without a null check.
 */
package io.mpos.receipts.impl;

import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

public class NullReceiptLineItem implements ReceiptLineItem {

    private ReceiptLineItemKey key;
    
    public NullReceiptLineItem(ReceiptLineItemKey key) {
        super();
        this.key = key;
    }

    @Override
    public ReceiptLineItemKey getKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }
}
