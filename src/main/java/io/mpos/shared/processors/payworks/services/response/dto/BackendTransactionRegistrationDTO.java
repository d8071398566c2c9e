/*
 * Carries the body of a transaction registration as plain mutable properties, with no checks or
 * logic. Each setter stores the value or reference it is given, and each getter hands it back
 * unchanged, so callers can fill the object field by field in any order.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.math.BigDecimal;

/**
 * Body of a transaction registration.
 */
public class BackendTransactionRegistrationDTO {

    /**
     * Kept as a BigDecimal so the amount keeps its exact decimal digits; it is null until set.
     */
    private BigDecimal amount;
    /**
     * A primitive, so an object that is never given a value reads false here rather than null.
     */
    private boolean autoCapture;
    private String currency;
    private String customIdentifier;
    /**
     * The nested details object is kept by reference, so changes made through it after setting
     * also show up here.
     */
    private BackendTransactionDetailsDTO details;
    private String mode;
    private String referencedTransactionIdentifier;
    private String statementDescriptor;
    private String subject;
    private String type;

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * No scale or sign check is made; the value is stored as given.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public boolean isAutoCapture() {
        return autoCapture;
    }

    public void setAutoCapture(boolean autoCapture) {
        this.autoCapture = autoCapture;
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

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getReferencedTransactionIdentifier() {
        return referencedTransactionIdentifier;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.referencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public String getStatementDescriptor() {
        return statementDescriptor;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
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
