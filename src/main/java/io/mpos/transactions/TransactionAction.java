/*
 * Actions answered through the matching TransactionProcess continue methods, NONE aside.
 */
package io.mpos.transactions;

public enum TransactionAction {
    NONE,
    CUSTOMER_SIGNATURE,
    CUSTOMER_IDENTIFICATION,
    APPLICATION_SELECTION,
}
