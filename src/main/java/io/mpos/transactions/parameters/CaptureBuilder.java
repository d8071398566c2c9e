/*
 * Collects the data for capturing an earlier transaction. The identifier comes in through the
 * constructor, amount and currency optionally through a chained call, and build turns them into
 * capture parameters.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

public class CaptureBuilder {
    TransactionType type = TransactionType.CHARGE;
    BigDecimal amount;
    Currency currency;

    // fields needed for capture
    String transactionIdentifier;

    private CaptureBuilder() {

    }

    CaptureBuilder(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }

    /**
     * Optional; if it is never called, amount and currency stay null in the built parameters.
     */
    public CaptureBuilder amountAndCurrency(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
        return this;
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }
}
