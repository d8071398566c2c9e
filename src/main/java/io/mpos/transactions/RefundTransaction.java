/*
 * One refund as listed by RefundDetails.getRefundTransactions, with its own identifier, kind,
 * type, status, amount, currency and creation time.
 */
package io.mpos.transactions;

import java.math.BigDecimal;

/**
 * A refund of a transaction.
 */
public interface RefundTransaction {
    String getIdentifier();

    RefundTransactionCode getCode();

    TransactionType getType();

    TransactionStatus getStatus();

    TransactionStatusDetails getStatusDetails();

    BigDecimal getAmount();

    Currency getCurrency();

    long getCreatedTimestamp();
}
