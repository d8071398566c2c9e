/*
 * Pairs a list of transactions with an embedded part. Unlike the in-body response, data is a List
 * and the embedded part uses the lists variant. Both fields start null, and the list is kept by
 * reference.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;

/**
 * Response of a transaction list: the transactions and their receipts.
 */
public class BackendTransactionListResponseDTO {

    private List<BackendTransactionDTO> data;
    private BackendTransactionResponseEmbeddedListsDTO embedded;

    public List<BackendTransactionDTO> getData() {
        return data;
    }

    public void setData(List<BackendTransactionDTO> data) {
        this.data = data;
    }

    public BackendTransactionResponseEmbeddedListsDTO getEmbedded() {
        return embedded;
    }

    public void setEmbedded(BackendTransactionResponseEmbeddedListsDTO embedded) {
        this.embedded = embedded;
    }
}
