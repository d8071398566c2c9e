/*
 * Jackson-bound record of how an acquirer processed a transaction, with one getter and setter for
 * each JSON property of the same name. Every field is an object type, so any property the backend
 * leaves out stays null.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.Date;

/**
 * How the acquirer cleared a transaction.
 */
public class BackendClearingDetailsDTO {

    private String authorizationCode;
    /**
     * Because this is a java.util.Date, Jackson must convert the JSON value into a date. With
     * Jackson's default date handling, that is either epoch milliseconds or an ISO 8601 style
     * string.
     */
    private Date completed;
    private String institute;
    private String merchantId;
    private String originalTransactionIdentifier;
    /**
     * Free text as sent by the backend; nothing here maps it to a status value.
     */
    private String statusText;
    private String terminalId;
    /**
     * A plain string kept alongside originalTransactionIdentifier; this class neither compares nor
     * links the two.
     */
    private String transactionIdentifier;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public Date getCompleted() {
        return completed;
    }

    public void setCompleted(Date completed) {
        this.completed = completed;
    }

    public String getInstitute() {
        return institute;
    }

    public void setInstitute(String institute) {
        this.institute = institute;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getOriginalTransactionIdentifier() {
        return originalTransactionIdentifier;
    }

    public void setOriginalTransactionIdentifier(String originalTransactionIdentifier) {
        this.originalTransactionIdentifier = originalTransactionIdentifier;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTransactionIdentifier() {
        return transactionIdentifier;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }
}
