/*
 * Success hands over the merchant's identifier and secret key; failure hands over the error
 * instead.
 */
package io.mpos.accounts.listeners;

import io.mpos.errors.MposError;

/**
 * Result of a merchant login.
 */
public interface LoginListener {
    void onLoginSuccessful(String username, String merchantIdentifier, String merchantSecretKey);

    void onLoginFailure(String username, MposError error);
}
