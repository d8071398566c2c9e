package io.mpos.accessories.components.input;

import io.mpos.errors.MposError;

import java.math.BigDecimal;

/**
 * Replaces AskForTipListener; exactly one of success, aborted or failure is expected per prompt,
 * and a customer cancel arrives as aborted instead of a skipped flag.
 */
public interface AskForTipListener2 {

    /**
     * Called when the user successfully entered a tip.
     * @param amount Amount entered by the customer on the terminal
     */
    void success(final BigDecimal amount);

    /**
     * Called if the tipping process on the terminal gets aborted by the customer
     * so they don't want to give a tip.
     */
    void aborted();

    /**
     * Called if the process failed, please inspect the error for details.
     * @param error Error providing failure details.
     */
    void failure(final MposError error);
}
