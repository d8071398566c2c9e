/*
 * Holds the inputs for a tip prompt: the transaction amount, its currency and an optional
 * suggested tip. Callers create it through the nested Builder, whose constructor takes the two
 * required values and whose suggestedAmount setter may be chained before build(). The builder's
 * values are copied once into fields that have getters but no setters.
 */
package io.mpos.accessories.components.input.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class AskForTipParameters {

    public static class Builder {

        BigDecimal suggestedAmount;
        BigDecimal transactionAmount;
        Currency currency;

        public Builder(final BigDecimal transactionAmount, final Currency currency) {
            this.transactionAmount = transactionAmount;
            this.currency = currency;
        }

        public AskForTipParameters build() {
            return new AskForTipParameters(this);
        }

        /**
         * Optional, so when it is never called the suggested amount stays null; returns the same
         * builder so calls can be chained.
         */
        public Builder suggestedAmount(final BigDecimal suggestedAmount) {
            this.suggestedAmount = suggestedAmount;
            return this;
        }
    }

    private BigDecimal mTransactionAmount;
    private Currency mCurrency;
    private BigDecimal mSuggestedAmount;

    // use builder
    private AskForTipParameters() {

    }

    AskForTipParameters(final Builder builder) {
        mTransactionAmount = builder.transactionAmount;
        mCurrency = builder.currency;
        mSuggestedAmount = builder.suggestedAmount;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public BigDecimal getSuggestedAmount() {
        return mSuggestedAmount;
    }

    public BigDecimal getTransactionAmount() {
        return mTransactionAmount;
    }
}
