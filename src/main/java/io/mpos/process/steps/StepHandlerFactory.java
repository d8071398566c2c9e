/*
 * Maps a parameters step to the handler that carries it out; ASK_FOR_TIP is the only type handled.
 */
package io.mpos.process.steps;

import io.mpos.process.steps.tip.AskForTipStep;
import io.mpos.process.steps.tip.StepHandler;
import io.mpos.transactionprovider.processparameters.steps.AskForTipParametersStep;
import io.mpos.transactionprovider.processparameters.steps.TransactionProcessParametersStep;

public class StepHandlerFactory {

    /**
     * Returns an AskForTipStep seeded with the step's suggested amount. A null step, a null type
     * or any other type throws IllegalArgumentException naming the step.
     */
    public StepHandler createHandler(TransactionProcessParametersStep parametersStep) {
        if (parametersStep != null && parametersStep.getType() != null) {
            switch (parametersStep.getType()) {
                case ASK_FOR_TIP:
                    if (parametersStep instanceof AskForTipParametersStep) {
                        return new AskForTipStep(((AskForTipParametersStep) parametersStep).getSuggestedAmount());
                    }
                    // An ASK_FOR_TIP step of the wrong class is rejected instead of being cast.
                    throw new IllegalArgumentException("ParametersStep type doesn't correspond to its class");
                default:
                    break;
            }
        }
        throw new IllegalArgumentException("Don't know how to build " + parametersStep);
    }
}
