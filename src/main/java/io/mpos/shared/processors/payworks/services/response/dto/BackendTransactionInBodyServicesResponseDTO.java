/*
 * Pairs a single transaction with an embedded part, both null until set. The list response uses a
 * List of transactions and a different embedded type, so the two response classes are not
 * interchangeable.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Response that carries one transaction directly in "data", with embedded receipts.
 */
public class BackendTransactionInBodyServicesResponseDTO {

    private BackendTransactionDTO data;
    private BackendTransactionResponseEmbeddedDTO embedded;

    public BackendTransactionDTO getData() {
        return data;
    }

    public void setData(BackendTransactionDTO data) {
        this.data = data;
    }

    public BackendTransactionResponseEmbeddedDTO getEmbedded() {
        return embedded;
    }

    public void setEmbedded(BackendTransactionResponseEmbeddedDTO embedded) {
        this.embedded = embedded;
    }
}
