/*
 * Holds the embedded part of a transaction response. It keeps one receipt object for the customer
 * and one for the merchant, both of the same type, plus a nested holder for a logging access
 * token.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Embedded part of a transaction response: the receipts and the remote logging access.
 */
public class BackendTransactionResponseEmbeddedDTO {

    private BackendTransactionReceiptDTO customerReceipt;
    private Logging logging;
    private BackendTransactionReceiptDTO merchantReceipt;

    public BackendTransactionReceiptDTO getCustomerReceipt() {
        return customerReceipt;
    }

    public void setCustomerReceipt(BackendTransactionReceiptDTO customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    public Logging getLogging() {
        return logging;
    }

    public void setLogging(Logging logging) {
        this.logging = logging;
    }

    public BackendTransactionReceiptDTO getMerchantReceipt() {
        return merchantReceipt;
    }

    public void setMerchantReceipt(BackendTransactionReceiptDTO merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    /**
     * A static nested class, so it can be created without an outer instance; it holds only the
     * token string, which is null until set.
     */
    public static class Logging {

        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
    }
}
