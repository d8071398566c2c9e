package io.mpos.accounts.listeners;

import io.mpos.errors.MposError;

/**
 * Result of a password reset request.
 */
public interface PasswordResetRequestListener {
    void onPasswordResetRequestSuccessful(String username);

    void onPasswordResetRequestFailure(String username, MposError error);
}
