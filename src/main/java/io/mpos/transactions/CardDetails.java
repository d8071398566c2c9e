package io.mpos.transactions;

/**
 * Details of a card read without a transaction.
 */
public interface CardDetails {
}
