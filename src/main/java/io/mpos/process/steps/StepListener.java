/*
 * Told how a step run ended: completed, or failed with an error.
 */
package io.mpos.process.steps;

import io.mpos.errors.MposError;

public interface StepListener {

    void onComplete();

    void onFailure(MposError error);
}
