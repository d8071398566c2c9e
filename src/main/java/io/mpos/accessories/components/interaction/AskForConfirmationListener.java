package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

/**
 * Exactly one of aborted, success or failure is expected per confirmation prompt.
 */
public interface AskForConfirmationListener {

    /**
     * Called if confirmation prompt was cancelled by user action from
     * inside the payment accessory.
     */
    void aborted();

    /**
     * Callback when operation was a general success.
     *
     * @param enumKey - key that corresponds to the key pressed on Accessory
     */
    void success(final ConfirmationKey enumKey);

    /**
     * Callback when operation fails.
     *
     * @param error Mpos error id and error message provides precise description of the failure.
     */
    void failure(final MposError error);
}
