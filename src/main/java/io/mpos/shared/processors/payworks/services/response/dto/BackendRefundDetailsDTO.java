/*
 * Gathers a refund status string, a list of process strings and a list of refund records, all
 * starting null.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;

/**
 * The refund state of a transaction: status, possible processes and the refunds made.
 */
public class BackendRefundDetailsDTO {

    private List<String> process;
    /**
     * Stored by reference, so later changes to the list passed in show through the getter; a null
     * list and an empty list come back as they were given.
     */
    private List<BackendRefundTransactionDTO> refundTransactions;
    private String status;

    public List<String> getProcess() {
        return process;
    }

    public void setProcess(List<String> process) {
        this.process = process;
    }

    public List<BackendRefundTransactionDTO> getRefundTransactions() {
        return refundTransactions;
    }

    public void setRefundTransactions(List<BackendRefundTransactionDTO> refundTransactions) {
        this.refundTransactions = refundTransactions;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
