/*
 * Mutable holder for clearing details, filled through setters or in one pass by copyFrom and read
 * through the ClearingDetails getters. The fields are package-private, so code in the same package
 * can also set them directly.
 */
package io.mpos.receipts.impl;

import io.mpos.transactions.receipts.ClearingDetails;

import java.util.Date;

public class ClearingDetailsImpl implements ClearingDetails {

    /**
     * Package-private rather than private, so they are reachable without setters inside the
     * package.
     */
    String institute, transactionIdentifier, originalTransactionIdentifier, authorizationCode, merchantId, terminalId, statusText;

    Date completed;

    /**
     * Overwrites all eight values with whatever the source getters return, including nulls; the
     * Date reference is assigned as returned, with no copy made here. A null argument throws
     * NullPointerException.
     */
    public void copyFrom(ClearingDetails clearingDetails) {
        this.institute = clearingDetails.getInstitute();
        this.transactionIdentifier = clearingDetails.getTransactionIdentifier();
        this.originalTransactionIdentifier = clearingDetails.getOriginalTransactionIdentifier();
        this.completed = clearingDetails.getCompleted();
        this.authorizationCode = clearingDetails.getAuthorizationCode();
        this.merchantId = clearingDetails.getMerchantId();
        this.terminalId = clearingDetails.getTerminalId();
        this.statusText = clearingDetails.getStatusText();
    }

    public void setInstitute(String institute) {
        this.institute = institute;
    }

    public void setCompleted(Date completed) {
        this.completed = completed;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }

    public void setOriginalTransactionIdentifier(String originalTransactionIdentifier) {
        this.originalTransactionIdentifier = originalTransactionIdentifier;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    @Override
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    @Override
    public Date getCompleted() {
        // Returns the stored Date object itself, so a caller that changes it changes this object
        // too.
        return completed;
    }

    @Override
    public String getInstitute() {
        return institute;
    }

    @Override
    public String getMerchantId() {
        return merchantId;
    }

    @Override
    public String getOriginalTransactionIdentifier() {
        return originalTransactionIdentifier;
    }

    @Override
    public String getStatusText() {
        return statusText;
    }

    @Override
    public String getTerminalId() {
        return terminalId;
    }

    @Override
    public String getTransactionIdentifier() {
        return transactionIdentifier;
    }
}
