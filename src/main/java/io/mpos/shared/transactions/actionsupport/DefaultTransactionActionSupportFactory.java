/*
 * Narrows a generic action-support object to the application-selection kind, returning it only
 * when the action is APPLICATION_SELECTION and null for every other action.
 */
package io.mpos.shared.transactions.actionsupport;

import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupportFactory;

public class DefaultTransactionActionSupportFactory implements TransactionActionSupportFactory{

    @Override
    public ApplicationSelectionTransactionActionSupport createApplications(TransactionAction action, TransactionActionSupport supportedActions) {
        ApplicationSelectionTransactionActionSupport result = null;
        if (TransactionAction.APPLICATION_SELECTION.equals(action)) {
            // The cast is not checked at compile time, so a support object of another class passed
            // with APPLICATION_SELECTION throws ClassCastException here.
            result = (ApplicationSelectionTransactionActionSupport) supportedActions;
        }
        return result;
    }

}
