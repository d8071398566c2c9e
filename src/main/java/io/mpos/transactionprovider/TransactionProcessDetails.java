/*
 * State snapshot of a transaction process: coarse state, finer state details, an error and
 * information lines.
 */
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * State of a transaction process.
 */
public interface TransactionProcessDetails {
    TransactionProcessDetailsState getState();

    TransactionProcessDetailsStateDetails getStateDetails();

    MposError getError();

    String[] getInformation();
}
