/*
 * Support data for an application-selection action, carrying the list of applications to choose
 * from.
 */
package io.mpos.transactions.actionsupport;

import io.mpos.paymentdetails.ApplicationInformation;
import java.util.List;

/**
 * The applications to choose from.
 */
public interface ApplicationSelectionTransactionActionSupport extends TransactionActionSupport {
    List<ApplicationInformation> getApplications();
}
