package io.mpos.shared.transactions;

/**
 * Flags a payment workflow sets on a transaction while it runs: whether the card approved online
 * or offline, and whether the transaction replaced another one.
 */
public class TransactionFlags {

    public enum ApprovalType {
        UNKNOWN,
        ONLINE,
        OFFLINE
    }

    public enum TransactionGeneration {
        ORIGINAL,
        REPLACEMENT
    }

    /**
     * Starts as UNKNOWN and ORIGINAL, so a workflow that never sets a flag reports neither an
     * online nor an offline approval, nor a replacement.
     */
    private ApprovalType approvalType = ApprovalType.UNKNOWN;
    private TransactionGeneration transactionGeneration = TransactionGeneration.ORIGINAL;

    public ApprovalType getApprovalType() {
        return approvalType;
    }

    public void setApprovalType(ApprovalType approvalType) {
        this.approvalType = approvalType;
    }

    public TransactionGeneration getTransactionGeneration() {
        return transactionGeneration;
    }

    public void setTransactionGeneration(TransactionGeneration transactionGeneration) {
        this.transactionGeneration = transactionGeneration;
    }
}
