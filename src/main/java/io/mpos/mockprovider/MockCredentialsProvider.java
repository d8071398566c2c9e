/*
 * Answers account requests with success only: both password reset and login call their listener's
 * success on a background task, and there is no failure path.
 */
package io.mpos.mockprovider;

import bolts.Task;

import io.mpos.internal.processor.AccountProcessor;
import io.mpos.processor.listeners.LoginListener2;
import io.mpos.processor.listeners.PasswordResetListener;
import io.mpos.provider.ProviderMode;

import java.util.concurrent.Callable;

/**
 * Neither method reads its arguments; the result does not depend on the credentials given.
 */
public class MockCredentialsProvider extends AccountProcessor {


    public MockCredentialsProvider(ProviderMode mode) {
        super();
    }

    @Override
    public void resetPassword(final String username, final String recoveryToken, final PasswordResetListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                listener.success();
                return null;
            }
        });
    }

    @Override
    public void login(final String username, final String password, final String secretToken, final LoginListener2 listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // Login reports a fixed merchant identifier and secret key pair for any username,
                // password or token.
                listener.success("mock-merchantIdentifier", "mock-merchantSecretKey");
                return null;
            }
        });
    }
}
