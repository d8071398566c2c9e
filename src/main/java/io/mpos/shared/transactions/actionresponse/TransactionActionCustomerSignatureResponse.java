package io.mpos.shared.transactions.actionresponse;

import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * Answer to a signature request: the signature image (null when it is collected on the printed
 * receipt), whether it was accepted, and whether it goes on the receipt.
 */
public class TransactionActionCustomerSignatureResponse implements TransactionActionResponse {

    /**
     * The array passed in is stored and returned as is, not copied, so a change to it by either
     * side shows through.
     */
    private final byte[] signature;
    private final boolean verified;
    private final boolean onReceipt;

    public TransactionActionCustomerSignatureResponse(byte[] signature, boolean verified, boolean onReceipt) {
        this.signature = signature;
        this.verified = verified;
        this.onReceipt = onReceipt;
    }

    public byte[] getSignature() {
        return signature;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isOnReceipt() {
        return onReceipt;
    }
}
