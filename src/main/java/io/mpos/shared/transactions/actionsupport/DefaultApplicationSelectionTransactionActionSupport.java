package io.mpos.shared.transactions.actionsupport;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;

import java.util.List;

/**
 * What an application selection offers: the card's applications. The reader's prompt text is not
 * kept, as the selection is made off the reader.
 */
public class DefaultApplicationSelectionTransactionActionSupport implements ApplicationSelectionTransactionActionSupport {

    private final List<ApplicationInformation> applications;

    /**
     * message is never read. applications is stored as the list passed in, without a copy or a
     * null check.
     */
    public DefaultApplicationSelectionTransactionActionSupport(List<ApplicationInformation> applications, String[] message) {
        this.applications = applications;
    }

    @Override
    public List<ApplicationInformation> getApplications() {
        return applications;
    }
}
