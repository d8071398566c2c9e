/*
 * Ask-for-tip step with an optional suggested amount, which stays null until setSuggestedAmount is
 * called.
 */
package io.mpos.transactionprovider.processparameters.steps;

import java.math.BigDecimal;

public class AskForTipParametersStep implements TransactionProcessParametersStep {
    private BigDecimal mSuggestedAmount;

    public BigDecimal getSuggestedAmount() {
        return mSuggestedAmount;
    }

    @Override
    public StepType getType() {
        return StepType.ASK_FOR_TIP;
    }

    /**
     * Null is accepted and stored as is.
     */
    public void setSuggestedAmount(final BigDecimal newSuggestedAmount) {
        mSuggestedAmount = newSuggestedAmount;
    }
}
