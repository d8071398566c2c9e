/*
 * Jackson-bound response of the login service. The JSON data object maps to the nested Data, which
 * holds the merchant identifier and secret key as plain strings.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Response of the login service: the merchant credentials of the account.
 */
public class BackendAccountServicesResponseDTO {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Static, so Jackson can create it without an outer instance; the default constructor and the
     * setters let Jackson fill it.
     */
    public static class Data {

        private String merchantIdentifier;
        private String merchantSecretKey;

        public String getMerchantIdentifier() {
            return merchantIdentifier;
        }

        public void setMerchantIdentifier(String merchantIdentifier) {
            this.merchantIdentifier = merchantIdentifier;
        }

        public String getMerchantSecretKey() {
            return merchantSecretKey;
        }

        public void setMerchantSecretKey(String merchantSecretKey) {
            this.merchantSecretKey = merchantSecretKey;
        }
    }
}
