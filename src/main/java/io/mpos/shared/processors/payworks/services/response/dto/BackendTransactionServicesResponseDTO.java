/*
 * Top-level wrapper of a transaction session response that pairs the data part with the embedded
 * part; the two are independent, and either stays null until set.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Response of a transaction session request.
 */
public class BackendTransactionServicesResponseDTO {

    private BackendTransactionResponseDataDTO data;
    private BackendTransactionResponseEmbeddedDTO embedded;

    public BackendTransactionResponseDataDTO getData() {
        return data;
    }

    public void setData(BackendTransactionResponseDataDTO data) {
        this.data = data;
    }

    public BackendTransactionResponseEmbeddedDTO getEmbedded() {
        return embedded;
    }

    public void setEmbedded(BackendTransactionResponseEmbeddedDTO embedded) {
        this.embedded = embedded;
    }
}
