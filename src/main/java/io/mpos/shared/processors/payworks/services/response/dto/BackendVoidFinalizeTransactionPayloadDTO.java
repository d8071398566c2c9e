package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Body of a finalize or void request: the transaction's payment and receipt details and, for a void,
 * the reason.
 */
public class BackendVoidFinalizeTransactionPayloadDTO {

    /**
     * Set for a void and left null for a finalize.
     */
    private String reason;
    private BackendTransactionDTO transaction;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public BackendTransactionDTO getTransaction() {
        return transaction;
    }

    public void setTransaction(BackendTransactionDTO transaction) {
        this.transaction = transaction;
    }
}
