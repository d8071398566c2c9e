/*
 * Holds the EMV receipt values behind the EmvData interface as five strings that can be filled
 * through the full constructor or the setters, and topped up later from another EmvData source
 * through mergeWithReceiptDetails. Each getter returns exactly what was last stored, so a value
 * stays until a later setter call or a merge with a non-null value replaces it.
 */
package io.mpos.shared.transactions;

import io.mpos.receipts.impl.EmvData;

public class DefaultReceiptDetails implements EmvData {

    private String mApplicationId;

    private String mApplicationLabel;

    private String mAuthorizationCode;

    private String mTerminalVerificationResult;
    private String mTransactionStatusInformation;

    /**
     * Leaves every field null, so each getter returns null until a setter or a merge assigns a
     * value.
     */
    public DefaultReceiptDetails() {
    }

    /**
     * Takes the values in the same order as the fields, and stores each argument as given,
     * including null.
     */
    public DefaultReceiptDetails(String applicationId, String applicationLabel, String authorizationCode,
                                 String terminalVerificationResult, String transactionStatusInformation) {
        mApplicationId = applicationId;
        mApplicationLabel = applicationLabel;
        mAuthorizationCode = authorizationCode;
        mTerminalVerificationResult = terminalVerificationResult;
        mTransactionStatusInformation = transactionStatusInformation;
    }

    @Override
    public String getApplicationId() {
        return mApplicationId;
    }

    @Override
    public String getApplicationLabel() {
        return mApplicationLabel;
    }

    @Override
    public String getAuthorizationCode() {
        return mAuthorizationCode;
    }

    @Override
    public String getTerminalVerificationResult() {
        return mTerminalVerificationResult;
    }

    @Override
    public String getTransactionStatusInformation() {
        return mTransactionStatusInformation;
    }

    /**
     * Copies a value from details only when that value is non-null, so a partial source overwrites
     * just what it carries. For example, merging a source whose only non-null value is an
     * authorization code changes that one field and keeps the other four. A null details throws
     * NullPointerException at the first check. Each getter on details is called twice, once to
     * test and once to copy.
     */
    public void mergeWithReceiptDetails(EmvData details) {
        if (details.getApplicationId() != null) {
            mApplicationId = details.getApplicationId();
        }
        if (details.getApplicationLabel() != null) {
            mApplicationLabel = details.getApplicationLabel();
        }
        if (details.getTerminalVerificationResult() != null) {
            mTerminalVerificationResult = details.getTerminalVerificationResult();
        }
        if (details.getTransactionStatusInformation() != null) {
            mTransactionStatusInformation = details.getTransactionStatusInformation();
        }
        if (details.getAuthorizationCode() != null) {
            mAuthorizationCode = details.getAuthorizationCode();
        }
    }

    @Override
    public void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }

    @Override
    public void setApplicationLabel(String applicationLabel) {
        mApplicationLabel = applicationLabel;
    }

    @Override
    public void setAuthorizationCode(String authorizationCode) {
        mAuthorizationCode = authorizationCode;
    }

    @Override
    public void setTerminalVerificationResult(String terminalVerificationResult) {
        mTerminalVerificationResult = terminalVerificationResult;
    }

    @Override
    public void setTransactionStatusInformation(String transactionStatusInformation) {
        mTransactionStatusInformation = transactionStatusInformation;
    }

    /**
     * Prints every field in single quotes, with a null field shown as the text null.
     */
    @Override
    public String toString() {
        return "DefaultReceiptDetails{" +
                "mApplicationId='" + mApplicationId + '\'' +
                ", mApplicationLabel='" + mApplicationLabel + '\'' +
                ", mAuthorizationCode='" + mAuthorizationCode + '\'' +
                ", mTerminalVerificationResult='" + mTerminalVerificationResult + '\'' +
                ", mTransactionStatusInformation='" + mTransactionStatusInformation + '\'' +
                '}';
    }
}
