package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Receipt data of a transaction: the authorization code and the EMV data.
 */
public class BackendReceiptDetailsDTO {

    private String authorizationCode;
    /**
     * Stays null unless the backend sends EMV data, so check it before reading its fields.
     */
    private BackendReceiptDetailsEntityDTO emv;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public BackendReceiptDetailsEntityDTO getEmv() {
        return emv;
    }

    public void setEmv(BackendReceiptDetailsEntityDTO emv) {
        this.emv = emv;
    }
}
