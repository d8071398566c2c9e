package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

/**
 * Exactly one of aborted, success or failure is expected per number prompt.
 */
public interface AskForNumberListener {

    /**
     * Called if number input was cancelled by user action from
     * inside the payment accessory.
     */
    void aborted();

    /**
     * Callback when user successfully entered a number.
     *
     * @param number Number entered by the user
     */
    void success(final String number);

    /**
     * Callback when operation fails.
     *
     * @param error Mpos error id and error message provides precise description of the failure.
     */
    void failure(final MposError error);
}
