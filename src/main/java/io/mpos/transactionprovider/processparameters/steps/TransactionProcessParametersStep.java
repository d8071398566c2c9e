/*
 * Common type of every process step, serializable so TransactionProcessParameters serializes with
 * its steps.
 */
package io.mpos.transactionprovider.processparameters.steps;

import java.io.Serializable;

public interface TransactionProcessParametersStep extends Serializable {
    StepType getType();
}
