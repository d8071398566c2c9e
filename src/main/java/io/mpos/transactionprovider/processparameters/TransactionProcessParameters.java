/*
 * Gathers optional extra steps for a transaction process through the nested Builder. The builder
 * starts with an empty HashSet, and each add method puts a new ask-for-tip step into it. Build
 * then hands that same set to the new parameters object, which exposes it through getSteps.
 */
package io.mpos.transactionprovider.processparameters;

import io.mpos.transactionprovider.processparameters.steps.AskForTipParametersStep;
import io.mpos.transactionprovider.processparameters.steps.TransactionProcessParametersStep;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class TransactionProcessParameters implements Serializable {

    private Set<TransactionProcessParametersStep> mSteps;

    private TransactionProcessParameters() {}

    private TransactionProcessParameters(final Builder builder) {
        mSteps = builder.steps;
    }

    public Set<TransactionProcessParametersStep> getSteps() {
        return mSteps;
    }

    public static class Builder {
        private Set<TransactionProcessParametersStep> steps;

        public Builder() {
            steps = new HashSet<TransactionProcessParametersStep>();
        }

        /**
         * Adds a step without a suggested amount, so its getSuggestedAmount returns null.
         */
        public Builder addAskForTipStep() {
            AskForTipParametersStep step = new AskForTipParametersStep();
            steps.add(step);
            return this;
        }

        /**
         * AskForTipParametersStep does not override equals, so calling both add methods, or one
         * twice, puts separate steps into the set instead of collapsing them.
         */
        public Builder addAskForTipStep(final BigDecimal suggestedAmount) {
            AskForTipParametersStep step = new AskForTipParametersStep();
            step.setSuggestedAmount(suggestedAmount);
            steps.add(step);
            return this;
        }

        /**
         * The set is passed on, not copied, so later add calls on this builder also change
         * parameters that were already built.
         */
        public TransactionProcessParameters build() {
            return new TransactionProcessParameters(this);
        }
    }

}
