package io.mpos.accessories.components.input;

import io.mpos.errors.MposError;

import java.math.BigDecimal;

/**
 * Deprecated. Please use AskForTipListener2 that supports the input cancel case.
 */
@Deprecated
public interface AskForTipListener {

    /**
     * Called when the user successfully entered a tip.
     * @param amount Amount entered by the customer on the terminal
     */
    @Deprecated
    void success(boolean skipped, BigDecimal amount);

    /**
     * Called if the process failed, please inspect the error for details.
     * @param error Error providing failure details.
     */
    @Deprecated
    void failure(MposError error);
}
