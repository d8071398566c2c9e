package io.mpos.transactions;

/**
 * Backend processing details of a transaction.
 */
public interface ProcessingDetails {
    String getSessionIdentifier();
}
