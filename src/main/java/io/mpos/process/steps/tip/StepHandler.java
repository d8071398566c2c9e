/*
 * One preparation step: execute reports through the listener, abort stops it.
 */
package io.mpos.process.steps.tip;

import io.mpos.process.steps.ProcessContext;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

public interface StepHandler {
    void abort();

    void execute(ProcessContext context, SuccessFailureListener listener);
}
