/*
 * Carries the merchant's answer to an application selection: the single chosen application, fixed
 * at construction.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * Answer to an application selection: the application the merchant picked.
 */
public class TransactionActionApplicationSelectionResponse implements TransactionActionResponse {

    private final ApplicationInformation applicationInformation;

    /**
     * There is no null check; the reference is kept as given and returned unchanged by the getter.
     */
    public TransactionActionApplicationSelectionResponse(ApplicationInformation applicationInformation) {
        this.applicationInformation = applicationInformation;
    }

    public ApplicationInformation getApplicationInformation() {
        return applicationInformation;
    }
}
