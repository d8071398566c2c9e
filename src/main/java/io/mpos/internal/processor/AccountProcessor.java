/*
 * Merchant account requests are forwarded from a caller-facing method to an implementation method.
 * login passes everything unchanged to loginWithApplication, which throws
 * UnsupportedOperationException unless a subclass overrides it. requestPasswordReset forwards to
 * the abstract resetPassword, so every concrete subclass must supply a password reset.
 */
package io.mpos.internal.processor;

import io.mpos.processor.listeners.LoginListener2;
import io.mpos.processor.listeners.PasswordResetListener;

/**
 * Base of the account processors (merchant login and password reset).
 */
public abstract class AccountProcessor {

    public void login(String applicationCredentials, String username, String password, LoginListener2 listener) {
        loginWithApplication(applicationCredentials, username, password, listener);
    }

    public void loginWithApplication(String applicationCredentials, String username, String password, LoginListener2 listener) {
        throw new UnsupportedOperationException("loginWithApplication");
    }

    public void requestPasswordReset(String applicationCredentials, String username, PasswordResetListener listener) {
        resetPassword(applicationCredentials, username, listener);
    }

    public abstract void resetPassword(String applicationCredentials, String username, PasswordResetListener listener);
}
