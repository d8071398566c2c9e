package io.mpos.transactions.actionsupport;

import io.mpos.transactions.TransactionAction;

/**
 * Creates the support data for transaction actions.
 */
public interface TransactionActionSupportFactory {
    ApplicationSelectionTransactionActionSupport createApplications(TransactionAction action, TransactionActionSupport supportedActions);
}
