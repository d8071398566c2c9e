/*
 * Holds four EMV strings for a receipt: the application ID, the application label, the terminal
 * verification result and the transaction status information. All four start null. The class does
 * no formatting, so the getter returns exactly the string the setter received.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * EMV data printed on a receipt.
 */
public class BackendReceiptDetailsEntityDTO {

    private String applicationID;
    private String applicationLabel;
    /**
     * Stored as a string like the other fields; no decoding happens in this class.
     */
    private String terminalVerificationResult;
    private String transactionStatusInformation;

    public String getApplicationID() {
        return applicationID;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public String getTerminalVerificationResult() {
        return terminalVerificationResult;
    }

    public void setTerminalVerificationResult(String terminalVerificationResult) {
        this.terminalVerificationResult = terminalVerificationResult;
    }

    public String getTransactionStatusInformation() {
        return transactionStatusInformation;
    }

    public void setTransactionStatusInformation(String transactionStatusInformation) {
        this.transactionStatusInformation = transactionStatusInformation;
    }
}
