/*
 * Runs a set of process-parameter steps in iteration order, building a handler for each through
 * StepHandlerFactory and executing it against one shared ProcessContext. Progress moves through
 * the success callbacks: each onSuccess calls runSteps again with the same iterator. The first
 * failure goes to the StepListener and ends the chain, and an exhausted iterator calls onComplete.
 * cancel aborts whichever handler was started last.
 */
package io.mpos.process.steps;

import io.mpos.errors.MposError;
import io.mpos.process.steps.tip.StepHandler;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.transactionprovider.processparameters.steps.TransactionProcessParametersStep;

import java.util.Iterator;
import java.util.Set;

public class ParametersStepRunner {

    /**
     * Handler started last; it stays set after the run ends.
     */
    private StepHandler currentHandler;

    private StepHandlerFactory handlerFactory;

    private StepListener listener;

    private ProcessContext context;

    public ParametersStepRunner(StepHandlerFactory handlerFactory, StepListener listener, ProcessContext context) {
        super();
        this.handlerFactory = handlerFactory;
        this.listener = listener;
        this.context = context;
    }

    // Runs the steps one after another; the next step starts only after the previous one succeeded.
    private void runSteps(final Iterator<TransactionProcessParametersStep> iterator) {
        if (iterator.hasNext()) {
            SuccessFailureListener p2lister = new SuccessFailureListener() {

                @Override
                public void onFailure(MposError error) {
                    listener.onFailure(error);
                }

                @Override
                public void onSuccess(Object t) {
                    runSteps(iterator);
                }
            };
            TransactionProcessParametersStep parametersStep = iterator.next();
            currentHandler = handlerFactory.createHandler(parametersStep);
            // A handler can call back before execute returns, as AskForTipStep does on its
            // precondition failures, so the next step can start inside this call.
            currentHandler.execute(context, p2lister);
        } else {
            this.listener.onComplete();
        }
    }

    public void cancel() {
        if (currentHandler != null) {
            currentHandler.abort();
        }
    }

    public void run(Set<TransactionProcessParametersStep> requiredSteps) {
        // An empty set reports onComplete at once.
        runSteps(requiredSteps.iterator());
    }
}
