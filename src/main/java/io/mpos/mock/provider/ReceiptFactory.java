/*
 * Produces customer and merchant receipts for the mock layer, either filled from a real
 * transaction or as a sample built around a supplied identifier. Both kinds start from the same
 * block of fixed placeholder lines: type, date, time, status text, card, clearing and merchant
 * details. Transaction receipts then add the transaction's type, subject, identifier, formatted
 * amount and status. The receipt-type string passed down from the public methods is both the label
 * prefix and the switch that lets only merchant receipts carry a signature line.
 */
package io.mpos.mock.provider;

import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.receipts.impl.ReceiptImpl;
import io.mpos.receipts.impl.ReceiptLineItemImpl;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

public class ReceiptFactory {

    /**
     * The receiptType value decides the signature handling below, so it must be exactly "Merchant"
     * for the signature check to run.
     */
    private Receipt transactionReceipt(String receiptType, Transaction transaction) {
        ReceiptImpl receipt = new ReceiptImpl();
        addCommonLines(receiptType, receipt);
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.TRANSACTION_TYPE, "Transaction Type", transaction.getType().name()));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.SUBJECT, "Subject", transaction.getSubject()));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.IDENTIFIER, "Identifier", transaction.getIdentifier()));
        // The amount is formatted with the transaction's currency symbol instead of being copied
        // raw, so its text depends on the currency.
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, "Amount", new CurrencyWrapper(transaction.getCurrency()).formatAmountWithSymbol(transaction.getAmount())));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.STATUS, "Status", transaction.getStatus().name()));
        // Customer receipts never request a signature line, even for a signed transaction;
        // merchant receipts request one only when isSignatureOnReceipt agrees.
        if(receiptType.equals("Merchant")) {
            if(isSignatureOnReceipt(transaction)) {
                receipt.setSignatureLineRequired(true);
            }
        }
        return receipt;
    }

    /**
     * Nothing here reads a transaction: type, subject, amount and status are constants, and only
     * the identifier line varies with the caller's input.
     */
    private Receipt sampleReceipt(String receiptType, String transactionIdentifier) {
        ReceiptImpl receipt = new ReceiptImpl();
        addCommonLines(receiptType, receipt);
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.TRANSACTION_TYPE, "Transaction Type", TransactionType.CHARGE.toString()));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.SUBJECT, "Subject", "mock subject"));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.IDENTIFIER, "Identifier", transactionIdentifier));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, "Amount", "15.00 €"));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.STATUS, "Status", TransactionStatus.APPROVED.toString()));
        return receipt;
    }

    /**
     * Every value except the type label is a constant, so card, clearing and merchant lines do not
     * follow the transaction. The label is receiptType plus " Receipt", e.g. "Customer" gives
     * "Customer Receipt".
     */
    private void addCommonLines(String receiptType, ReceiptImpl receipt) {
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.RECEIPT_TYPE, "Type", receiptType + " Receipt"));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.DATE, "Date", "1/1/2015"));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.TIME, "Time", "9:00:00 AM"));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.STATUS_TEXT, "Status text", "Please retain receipt!"));
        receipt.addPaymentDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.PAYMENT_DETAILS_SCHEME_OR_LABEL, "Card", "PPC MCD 01 v20"));
        receipt.addPaymentDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.PAYMENT_DETAILS_MASKED_ACCOUNT, "Account", "XXXX XXXX XXXX 0010"));
        receipt.addClearingDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_TRANSACTION_IDENTIFIER, "Transaction", "123456"));
        receipt.addClearingDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_AUTHORIZATION_CODE, "Authorization", "123/456"));
        receipt.addClearingDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_MERCHANT_IDENTIFIER, "Merchant ID", "10000123"));
        receipt.addClearingDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_TERMINAL_ID, "Terminal ID", "1E2345"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_PUBLIC_NAME, "Merchant name", "Sample Merchant"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_ADDRESS, "Merchant address", "Sample Street 1"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_ZIP, "Merchant zip", "12345"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_CITY, "Merchant city", "Sample City"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_COUNTRY, "Merchant country", "Germany"));
        receipt.addMerchantDetail(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_CONTACT, "Contact", "+49 123 456 78"));
    }

    /**
     * Returns true only when all three hold: the status is APPROVED, the customer verification is
     * SIGNATURE or PIN_AND_SIGNATURE, and the signature wrapper reports ON_RECEIPT; otherwise the
     * default false is returned.
     */
    private boolean isSignatureOnReceipt(Transaction transaction) {
        boolean isSignatureOnReceipt = false;
        boolean isSignatureCvm = PaymentDetailsCustomerVerification.SIGNATURE.equals(transaction.getPaymentDetails().getCustomerVerification()) || PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE.equals(transaction.getPaymentDetails().getCustomerVerification()) ;
        if(TransactionStatus.APPROVED.equals(transaction.getStatus()) && isSignatureCvm) {
            // The cast requires the payment details to be a DefaultPaymentDetails; any other
            // implementation raises ClassCastException here. The cast is reached only after the
            // status and verification checks pass.
            PaymentDetailsSignatureWrapper paymentDetailsSignatureWrapper = new PaymentDetailsSignatureWrapper((DefaultPaymentDetails)transaction.getPaymentDetails());
            isSignatureOnReceipt = PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT.equals(paymentDetailsSignatureWrapper.getType());
        }
        return isSignatureOnReceipt;
    }

    public Receipt customerReceipt(Transaction transaction) {
        return transactionReceipt("Customer", transaction);
    }

    /**
     * The string is written as the Identifier line of a sample receipt, not parsed.
     */
    public Receipt customerReceipt(String transactionResult) {
        return sampleReceipt("Customer", transactionResult);
    }

    public Receipt merchantReceipt(Transaction transaction) {
        return transactionReceipt("Merchant", transaction);
    }

    /**
     * Same as the customer sample apart from the "Merchant" label; sample receipts never set a
     * signature line.
     */
    public Receipt merchantReceipt(String transactionResult) {
        return sampleReceipt("Merchant", transactionResult);
    }
}
