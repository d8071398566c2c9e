package io.mpos.shared.transactions.actionresponse;

import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * Answer to a customer identification: whether the merchant verified the customer's identity.
 */
public class TransactionActionCustomerIdentificationResponse implements TransactionActionResponse {

    /**
     * Fixed at construction; false means the merchant did not confirm the customer's identity.
     */
    private final boolean verified;

    public TransactionActionCustomerIdentificationResponse(boolean verified) {
        this.verified = verified;
    }

    public boolean isVerified() {
        return verified;
    }
}
