/*
 * Builds a receipt from line items keyed by ReceiptLineItemKey. Every item goes into one
 * insertion-ordered map, which backs the single-item getters and print. The add*Detail methods
 * also append the item to one of three section lists, which the getters expose read-only. A later
 * item with an equal key replaces the map entry in its original position, while a section list
 * keeps both items.
 */
package io.mpos.receipts.impl;

import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReceiptImpl implements Receipt {

    /**
     * LinkedHashMap keeps print in first-insertion order; re-putting an existing key does not move
     * it.
     */
    Map<ReceiptLineItemKey, ReceiptLineItem> lineItemsByKey;

    List<ReceiptLineItem> clearingDetailsItems, paymentDetailsItems, merchantDetailsItems;

    boolean signatureLineRequired;

    public ReceiptImpl() {
        lineItemsByKey = new LinkedHashMap<ReceiptLineItemKey, ReceiptLineItem>();
        clearingDetailsItems = new ArrayList<ReceiptLineItem>();
        paymentDetailsItems = new ArrayList<ReceiptLineItem>();
        merchantDetailsItems = new ArrayList<ReceiptLineItem>();
    }

    public void putLineItem(ReceiptLineItem receiptLineItem) {
        // A null item throws NullPointerException. An item with a null key is stored, but
        // getReceiptLineItem cannot reach it because it returns null for a null key.
        lineItemsByKey.put(receiptLineItem.getKey(), receiptLineItem);
    }

    public void setSignatureLineRequired(boolean signatureLineRequired) {
        this.signatureLineRequired = signatureLineRequired;
    }

    public void addClearingDetail(ReceiptLineItem receiptLineItem) {
        putLineItem(receiptLineItem);
        clearingDetailsItems.add(receiptLineItem);
    }

    public void addPaymentDetail(ReceiptLineItem receiptLineItem) {
        putLineItem(receiptLineItem);
        paymentDetailsItems.add(receiptLineItem);
    }

    public void addMerchantDetail(ReceiptLineItem receiptLineItem) {
        putLineItem(receiptLineItem);
        merchantDetailsItems.add(receiptLineItem);
    }

    @Override
    public ReceiptLineItem getAmountAndCurrency() {
        return lineItemsByKey.get(ReceiptLineItemKey.AMOUNT_AND_CURRENCY);
    }

    @Override
    public List<ReceiptLineItem> getClearingDetails() {
        // Read-only view: callers cannot change it, but it shows items added later.
        return Collections.unmodifiableList(clearingDetailsItems);
    }

    @Override
    public ReceiptLineItem getDate() {
        return lineItemsByKey.get(ReceiptLineItemKey.DATE);
    }

    @Override
    public ReceiptLineItem getIdentifier() {
        return lineItemsByKey.get(ReceiptLineItemKey.IDENTIFIER);
    }

    @Override
    public List<ReceiptLineItem> getMerchantDetails() {
        return Collections.unmodifiableList(merchantDetailsItems);
    }

    @Override
    public List<ReceiptLineItem> getPaymentDetails() {
        return Collections.unmodifiableList(paymentDetailsItems);
    }

    @Override
    public ReceiptLineItem getReceiptLineItem(ReceiptLineItemKey key) {
        return key == null ? null : lineItemsByKey.get(key);
    }

    @Override
    public ReceiptLineItem getReceiptLineItemOrNullObject(ReceiptLineItemKey key) {
        ReceiptLineItem item = getReceiptLineItem(key);
        if (item != null) {
            return item;
        }
        return new NullReceiptLineItem(key);
    }

    @Override
    public ReceiptLineItem getReceiptType() {
        return lineItemsByKey.get(ReceiptLineItemKey.RECEIPT_TYPE);
    }

    @Override
    public ReceiptLineItem getStatusText() {
        return lineItemsByKey.get(ReceiptLineItemKey.STATUS_TEXT);
    }

    @Override
    public ReceiptLineItem getSubject() {
        return lineItemsByKey.get(ReceiptLineItemKey.SUBJECT);
    }

    @Override
    public ReceiptLineItem getTime() {
        return lineItemsByKey.get(ReceiptLineItemKey.TIME);
    }

    @Override
    public ReceiptLineItem getTransactionType() {
        return lineItemsByKey.get(ReceiptLineItemKey.TRANSACTION_TYPE);
    }

    @Override
    public boolean isSignatureLineRequired() {
        return signatureLineRequired;
    }

    /**
     * Each item becomes "label:\tvalue\n". An empty label omits the "label:\t" part, an empty
     * value adds nothing, and an item with neither gives a blank line. Example: label "Amount" and
     * value "10.00 EUR" give "Amount:\t10.00 EUR\n".
     */
    @Override
    public String print() {
        StringBuilder result = new StringBuilder();
        for (ReceiptLineItem li : lineItemsByKey.values()) {
            if (li.getLabel() != null && li.getLabel().length() > 0) {
                result.append(li.getLabel()).append(":\t");
            }

            if (li.getValue() != null && li.getValue().length() > 0) {
                result.append(li.getValue());
            }
            result.append("\n");

        }

        if (isSignatureLineRequired()) {
            // The signature line follows a blank line after the last item.
            result.append("\n____________________________\n");
        }

        return result.toString();
    }

}
