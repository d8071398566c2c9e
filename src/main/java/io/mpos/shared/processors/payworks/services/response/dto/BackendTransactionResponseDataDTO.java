/*
 * Groups the data part of a transaction session response: a session identifier, the transaction,
 * the processing options and the list of whitelisted readers. Each is held as a plain property
 * with no checks.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;

/**
 * Data of a transaction session: its identifier, the transaction, the whitelisted readers and the
 * processing options.
 */
public class BackendTransactionResponseDataDTO {

    private String identifier;
    private BackendProcessingOptionsDTO processingOptions;
    private BackendTransactionDTO transaction;
    /**
     * Null until set. The list is kept by reference, so the caller's list and this one are the
     * same object, and edits to either show in both.
     */
    private List<BackendWhiteListReaderDTO> whiteListReaders;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public BackendProcessingOptionsDTO getProcessingOptions() {
        return processingOptions;
    }

    public void setProcessingOptions(BackendProcessingOptionsDTO processingOptions) {
        this.processingOptions = processingOptions;
    }

    public BackendTransactionDTO getTransaction() {
        return transaction;
    }

    public void setTransaction(BackendTransactionDTO transaction) {
        this.transaction = transaction;
    }

    public List<BackendWhiteListReaderDTO> getWhiteListReaders() {
        return whiteListReaders;
    }

    public void setWhiteListReaders(List<BackendWhiteListReaderDTO> whiteListReaders) {
        this.whiteListReaders = whiteListReaders;
    }
}
