/*
 * Login callback: success yields merchant identifier and secret key, failure the error.
 */
package io.mpos.processor.listeners;

import io.mpos.errors.MposError;

public interface LoginListener2 {

    void success(final String merchantIdentifier, final String merchantSecretKey);

    void failure(final MposError error);

}
