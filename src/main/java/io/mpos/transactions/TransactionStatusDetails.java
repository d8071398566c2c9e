package io.mpos.transactions;

/**
 * Why a transaction has its status.
 */
public interface TransactionStatusDetails {
    TransactionStatusDetailsCodes getCode();

    String getDescription();

    String getDeveloperDescription();
}
