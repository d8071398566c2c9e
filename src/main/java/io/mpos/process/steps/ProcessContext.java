/*
 * What a step handler needs from the running process: the accessory, the session id, the
 * transaction parameters, and a way to report state details.
 */
package io.mpos.process.steps;

import io.mpos.accessories.Accessory;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.parameters.TransactionParameters;

public interface ProcessContext {

    Accessory getAccessory();

    String getSessionId();

    void setStateDetails(TransactionProcessDetailsStateDetails state);

    TransactionParameters getTransactionParameters();
}
