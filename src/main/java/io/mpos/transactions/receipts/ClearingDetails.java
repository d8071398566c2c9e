/*
 * Clearing fields of a transaction: its and the original transaction's identifiers, authorization
 * code, merchant and terminal ids, institute, status and completion.
 */
package io.mpos.transactions.receipts;

import java.util.Date;

/**
 * Clearing information of a transaction.
 */
public interface ClearingDetails {
    String getTransactionIdentifier();

    String getOriginalTransactionIdentifier();

    String getAuthorizationCode();

    String getMerchantId();

    String getTerminalId();

    String getInstitute();

    String getStatusText();

    Date getCompleted();
}
