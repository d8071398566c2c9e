/*
 * Models a receipt as line items, each a key, a label and a value. Eight fields hold one line
 * each: amount and currency, date, time, identifier, receipt type, status text, subject and
 * transaction type. Three fields hold lists of lines for clearing, merchant and payment details,
 * and a boolean says whether a signature line is needed. Every field starts null and the boolean
 * starts false, and each setter stores its argument as given, so code that prints the receipt has
 * to handle any missing line or list.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;

/**
 * A receipt: fixed line items, detail lists and whether a signature line is printed.
 */
public class BackendTransactionReceiptDTO {

    private BackendReceiptLineItemDTO amountAndCurrency;
    /**
     * A list, unlike the single-line fields, so it can carry any number of lines in the order
     * given; a null list and an empty list come back as they were given.
     */
    private List<BackendReceiptLineItemDTO> clearingDetails;
    /**
     * Date and time are separate line items, each with its own key, label and value, rather than
     * one timestamp.
     */
    private BackendReceiptLineItemDTO date;
    private BackendReceiptLineItemDTO identifier;
    private List<BackendReceiptLineItemDTO> merchantDetails;
    private List<BackendReceiptLineItemDTO> paymentDetails;
    private BackendReceiptLineItemDTO receiptType;
    /**
     * A primitive, so it reads false until it is set; there is no separate unset state.
     */
    private boolean signatureLineRequired;
    private BackendReceiptLineItemDTO statusText;
    private BackendReceiptLineItemDTO subject;
    private BackendReceiptLineItemDTO time;
    private BackendReceiptLineItemDTO transactionType;

    public BackendReceiptLineItemDTO getAmountAndCurrency() {
        return amountAndCurrency;
    }

    public void setAmountAndCurrency(BackendReceiptLineItemDTO amountAndCurrency) {
        this.amountAndCurrency = amountAndCurrency;
    }

    public List<BackendReceiptLineItemDTO> getClearingDetails() {
        return clearingDetails;
    }

    public void setClearingDetails(List<BackendReceiptLineItemDTO> clearingDetails) {
        this.clearingDetails = clearingDetails;
    }

    public BackendReceiptLineItemDTO getDate() {
        return date;
    }

    public void setDate(BackendReceiptLineItemDTO date) {
        this.date = date;
    }

    public BackendReceiptLineItemDTO getIdentifier() {
        return identifier;
    }

    public void setIdentifier(BackendReceiptLineItemDTO identifier) {
        this.identifier = identifier;
    }

    public List<BackendReceiptLineItemDTO> getMerchantDetails() {
        return merchantDetails;
    }

    public void setMerchantDetails(List<BackendReceiptLineItemDTO> merchantDetails) {
        this.merchantDetails = merchantDetails;
    }

    public List<BackendReceiptLineItemDTO> getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(List<BackendReceiptLineItemDTO> paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public BackendReceiptLineItemDTO getReceiptType() {
        return receiptType;
    }

    public void setReceiptType(BackendReceiptLineItemDTO receiptType) {
        this.receiptType = receiptType;
    }

    public boolean isSignatureLineRequired() {
        return signatureLineRequired;
    }

    public void setSignatureLineRequired(boolean signatureLineRequired) {
        this.signatureLineRequired = signatureLineRequired;
    }

    public BackendReceiptLineItemDTO getStatusText() {
        return statusText;
    }

    public void setStatusText(BackendReceiptLineItemDTO statusText) {
        this.statusText = statusText;
    }

    public BackendReceiptLineItemDTO getSubject() {
        return subject;
    }

    public void setSubject(BackendReceiptLineItemDTO subject) {
        this.subject = subject;
    }

    public BackendReceiptLineItemDTO getTime() {
        return time;
    }

    public void setTime(BackendReceiptLineItemDTO time) {
        this.time = time;
    }

    public BackendReceiptLineItemDTO getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(BackendReceiptLineItemDTO transactionType) {
        this.transactionType = transactionType;
    }
}
