/*
 * Line item holding a key, a label and a value set at construction. The fields are
 * package-private, so same-package code can change them later. A null label or value is kept as
 * is, and ReceiptImpl.print skips it.
 */
package io.mpos.receipts.impl;

import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

public class ReceiptLineItemImpl implements ReceiptLineItem {

    ReceiptLineItemKey key;
    String label;
    String value;

    public ReceiptLineItemImpl(ReceiptLineItemKey key, String label, String value) {
        super();
        this.key = key;
        this.label = label;
        this.value = value;
    }

    @Override
    public ReceiptLineItemKey getKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getValue() {
        return value;
    }
}
