package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Result of executing a payment at the gateway: the transaction as it now stands.
 */
public class BackendExecuteTransactionResponseDTO {

    /**
     * Null when the response body has no data object.
     */
    private BackendTransactionDTO data;

    public BackendTransactionDTO getData() {
        return data;
    }

    public void setData(BackendTransactionDTO data) {
        this.data = data;
    }
}
