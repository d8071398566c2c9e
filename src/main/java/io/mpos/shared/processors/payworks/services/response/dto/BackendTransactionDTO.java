/*
 * Models one transaction as a flat set of fields with getters and setters. Amount, currency,
 * status, type and identifiers are simple values, and nested objects hold the card, clearing,
 * payment, processing, receipt, refund, shopper, status and extra details. A transaction can point
 * to an earlier one in two ways: through the previousTransaction object, whose class extends this
 * one, and through the referencedTransactionIdentifier string. No field is checked or derived from
 * another, because each setter stores its argument and each getter returns it, so whoever fills
 * the object must keep the fields consistent.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A transaction as the backend sends it; also the body of finalize and void requests.
 */
public class BackendTransactionDTO {

    /**
     * BigDecimal keeps the exact decimal amount; equals also compares scale, so 10.0 and 10.00 are
     * not equal, while compareTo treats them as the same.
     */
    private BigDecimal amount;
    private BackendCardDetailsDTO cardDetails;
    /**
     * A primitive, so it reads false until setCaptured(true) runs, and a value that was never set
     * cannot be told apart from false.
     */
    private boolean captured;
    private BackendClearingDetailsDTO clearingDetails;
    /**
     * Date objects can be changed, and the field keeps the reference it was given, so changing
     * that Date after setCreated also changes this value.
     */
    private Date created;
    /**
     * A plain string here, unlike the refund records, which use the Currency type.
     */
    private String currency;
    private String customIdentifier;
    private BackendTransactionDetailsDTO details;
    private String groupIdentifier;
    private String identifier;
    private String internalTypeOverride;
    private BackendPaymentDetailsDTO paymentDetails;
    /**
     * Its class extends this one, so the earlier transaction has its own previousTransaction field
     * and a chain can reach back several steps, ending where that field is null.
     */
    private BackendPreviousTransactionDTO previousTransaction;
    private BackendProcessingDetailsDTO processingDetails;
    private BackendReceiptDetailsDTO receiptDetails;
    /**
     * Only an identifier string; nothing links it to previousTransaction, so the two can differ,
     * or one can be null while the other is set.
     */
    private String referencedTransactionIdentifier;
    private BackendRefundDetailsDTO refundDetails;
    private BackendShopperDetailsDTO shopperDetails;
    private String statementDescriptor;
    /**
     * Status and type are free strings with no checks, so any value set is kept as is.
     */
    private String status;
    private BackendStatusDetailsDTO statusDetails;
    private String subject;
    private String type;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BackendCardDetailsDTO getCardDetails() {
        return cardDetails;
    }

    public void setCardDetails(BackendCardDetailsDTO cardDetails) {
        this.cardDetails = cardDetails;
    }

    public boolean isCaptured() {
        return captured;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    public BackendClearingDetailsDTO getClearingDetails() {
        return clearingDetails;
    }

    public void setClearingDetails(BackendClearingDetailsDTO clearingDetails) {
        this.clearingDetails = clearingDetails;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }

    public BackendTransactionDetailsDTO getDetails() {
        return details;
    }

    public void setDetails(BackendTransactionDetailsDTO details) {
        this.details = details;
    }

    public String getGroupIdentifier() {
        return groupIdentifier;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getInternalTypeOverride() {
        return internalTypeOverride;
    }

    public void setInternalTypeOverride(String internalTypeOverride) {
        this.internalTypeOverride = internalTypeOverride;
    }

    public BackendPaymentDetailsDTO getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(BackendPaymentDetailsDTO paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public BackendPreviousTransactionDTO getPreviousTransaction() {
        return previousTransaction;
    }

    public void setPreviousTransaction(BackendPreviousTransactionDTO previousTransaction) {
        this.previousTransaction = previousTransaction;
    }

    public BackendProcessingDetailsDTO getProcessingDetails() {
        return processingDetails;
    }

    public void setProcessingDetails(BackendProcessingDetailsDTO processingDetails) {
        this.processingDetails = processingDetails;
    }

    public BackendReceiptDetailsDTO getReceiptDetails() {
        return receiptDetails;
    }

    public void setReceiptDetails(BackendReceiptDetailsDTO receiptDetails) {
        this.receiptDetails = receiptDetails;
    }

    public String getReferencedTransactionIdentifier() {
        return referencedTransactionIdentifier;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.referencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public BackendRefundDetailsDTO getRefundDetails() {
        return refundDetails;
    }

    public void setRefundDetails(BackendRefundDetailsDTO refundDetails) {
        this.refundDetails = refundDetails;
    }

    public BackendShopperDetailsDTO getShopperDetails() {
        return shopperDetails;
    }

    public void setShopperDetails(BackendShopperDetailsDTO shopperDetails) {
        this.shopperDetails = shopperDetails;
    }

    public String getStatementDescriptor() {
        return statementDescriptor;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BackendStatusDetailsDTO getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(BackendStatusDetailsDTO statusDetails) {
        this.statusDetails = statusDetails;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
