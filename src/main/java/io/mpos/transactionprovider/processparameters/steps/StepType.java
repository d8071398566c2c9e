/*
 * Kinds of process step; ASK_FOR_TIP is the only one.
 */
package io.mpos.transactionprovider.processparameters.steps;

public enum StepType {
    ASK_FOR_TIP,
}
