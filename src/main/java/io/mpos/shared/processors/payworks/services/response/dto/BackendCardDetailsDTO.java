/*
 * Jackson-bound description of a transaction's card: holder name, masked number, scheme,
 * fingerprint and expiry, with one getter and setter for each property.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * The card of a transaction as the backend describes it.
 */
public class BackendCardDetailsDTO {

    private String cardholderName;
    /**
     * A primitive int, so a month missing from the JSON reads as 0 rather than null; the same
     * applies to the expiry year.
     */
    private int expiryMonth;
    private int expiryYear;
    private String fingerprint;
    /**
     * Holds the number as the backend sends it, already masked; nothing here masks it or checks
     * it.
     */
    private String maskedCardNumber;
    private String scheme;

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public int getExpiryMonth() {
        return expiryMonth;
    }

    public void setExpiryMonth(int expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public int getExpiryYear() {
        return expiryYear;
    }

    public void setExpiryYear(int expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getMaskedCardNumber() {
        return maskedCardNumber;
    }

    public void setMaskedCardNumber(String maskedCardNumber) {
        this.maskedCardNumber = maskedCardNumber;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
