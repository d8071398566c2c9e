/*
 * Password reset callback: success carries nothing, failure carries the error.
 */
package io.mpos.processor.listeners;

import io.mpos.errors.MposError;

public interface PasswordResetListener {

    void success();

    void failure(final MposError error);

}
