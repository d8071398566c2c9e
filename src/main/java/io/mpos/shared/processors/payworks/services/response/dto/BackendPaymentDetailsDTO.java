/*
 * Holds the card side of one transaction as plain fields with getters and setters. The cardholder
 * name, masked account, masked track 2, scheme and source are strings, and two nested objects hold
 * customer verification and ICC data. Every field starts null, and each setter stores its argument
 * unchanged, with no checks or formatting.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * The payment details of a transaction: card data, source, verification and ICC cryptograms.
 */
public class BackendPaymentDetailsDTO {

    private String cardholderName;
    private BackendCustomerVerificationDTO customerVerification;
    /**
     * Points to a separate object with four cryptogram strings; it stays null if no ICC data was
     * set.
     */
    private BackendPaymentDetailsIccDataDTO iccData;
    private String maskedAccount;
    private String maskedTrack2;
    private String scheme;
    private String source;

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public BackendCustomerVerificationDTO getCustomerVerification() {
        return customerVerification;
    }

    public void setCustomerVerification(BackendCustomerVerificationDTO customerVerification) {
        this.customerVerification = customerVerification;
    }

    public BackendPaymentDetailsIccDataDTO getIccData() {
        return iccData;
    }

    public void setIccData(BackendPaymentDetailsIccDataDTO iccData) {
        this.iccData = iccData;
    }

    public String getMaskedAccount() {
        return maskedAccount;
    }

    public void setMaskedAccount(String maskedAccount) {
        this.maskedAccount = maskedAccount;
    }

    public String getMaskedTrack2() {
        return maskedTrack2;
    }

    public void setMaskedTrack2(String maskedTrack2) {
        this.maskedTrack2 = maskedTrack2;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
