/*
 * Each headline field (type, amount, subject, status, identifier, date, time) is one
 * ReceiptLineItem of key, label and value; merchant, payment and clearing details are lists of
 * them, and any item can also be fetched by its ReceiptLineItemKey.
 */
package io.mpos.transactions.receipts;

import java.util.List;

/**
 * A merchant or customer receipt.
 */
public interface Receipt {
    ReceiptLineItem getReceiptType();

    ReceiptLineItem getTransactionType();

    ReceiptLineItem getAmountAndCurrency();

    ReceiptLineItem getSubject();

    ReceiptLineItem getStatusText();

    ReceiptLineItem getIdentifier();

    ReceiptLineItem getDate();

    ReceiptLineItem getTime();

    List<ReceiptLineItem> getMerchantDetails();

    List<ReceiptLineItem> getPaymentDetails();

    List<ReceiptLineItem> getClearingDetails();

    ReceiptLineItem getReceiptLineItem(ReceiptLineItemKey key);

    ReceiptLineItem getReceiptLineItemOrNullObject(ReceiptLineItemKey key);

    boolean isSignatureLineRequired();

    String print();
}
