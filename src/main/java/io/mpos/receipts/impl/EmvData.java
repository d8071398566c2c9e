/*
 * Read and write access to EMV receipt values: terminal verification result, transaction status
 * information, application id and label, and authorization code.
 */
package io.mpos.receipts.impl;

public interface EmvData {

    String getTerminalVerificationResult();

    void setTerminalVerificationResult(String terminalVerificationResult);

    String getTransactionStatusInformation();

    void setTransactionStatusInformation(String transactionStatusInformation);

    String getApplicationId();

    String getAuthorizationCode();

    String getApplicationLabel();

    void setAuthorizationCode(String authorizationCode);

    void setApplicationId(String s);

    void setApplicationLabel(String aidLabel);
}
