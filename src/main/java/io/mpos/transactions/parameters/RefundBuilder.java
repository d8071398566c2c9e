package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

/**
 * Holds the data for refunding an earlier transaction, which is identified by
 * transactionIdentifier. It is created only through TransactionParameters.Builder.refund().
 */
public class RefundBuilder {

    TransactionType type;
    BigDecimal amount;
    Currency currency;

    String subject;
    String customIdentifier;

    // fields needed for refund
    String transactionIdentifier;


    private RefundBuilder() {

    }

    RefundBuilder(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
        // The type is set to REFUND here, unlike the charge and capture builders, which keep the
        // CHARGE type.
        this.type = TransactionType.REFUND;
    }

    /**
     * Takes amount and currency for the refund parameters.
     */
    public RefundBuilder amountAndCurrency(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
        return this;
    }

    /**
     * Builds and returns a parameter set holding the configured refund data.
     */
    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

    /**
     * A custom transaction identifier.
     */
    public RefundBuilder customIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
        return this;
    }

    /**
     * A textual description of this transaction.
     */
    public RefundBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }
}
