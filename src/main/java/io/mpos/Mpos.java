/*
 * Static entry point that turns an Android context plus credentials or ProviderOptions into SDK
 * objects. Each factory and account method first reduces the given context with
 * ContextHelper.toApplicationContext and wraps it in a new AndroidPlatformToolkit. For login and
 * password reset, the toolkit's device information and assets loader feed an account processor.
 * Those two methods return nothing and report only through the caller's listener, adapting the
 * processor's LoginListener2 and PasswordResetListener callbacks. A process-wide shared provider
 * is kept in MposHelper, and getOrCreateSharedProvider builds one through createProvider only when
 * none is stored.
 */
package io.mpos;

import android.content.Context;

import io.mpos.context.ContextHelper;
import io.mpos.platform.android.AndroidPlatformToolkit;
import io.mpos.processor.listeners.LoginListener2;
import io.mpos.processor.listeners.PasswordResetListener;
import io.mpos.accounts.listeners.LoginListener;
import io.mpos.accounts.listeners.PasswordResetRequestListener;
import io.mpos.errors.MposError;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderOptionsFactory;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.shared.transactionprovider.DefaultTransactionProvider;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * Entry point of mPOS. Use this to create Providers.
 */
public abstract class Mpos {

    /**
     * Returned by getVersion and written to the log on each createProvider call; it is its own
     * literal, not read from BuildConfig.VERSION_NAME.
     */
    private static final String SDK_VERSION = "2.12.0";

    /**
     * Creates a {@link Provider} for the given options.
     */
    public static Provider createProvider(Context applicationContext, ProviderOptions providerOptions) {
        // The toolkit is built and the version line logged before the mode is checked, so an
        // UNKNOWN mode still logs before it throws.
        AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(ContextHelper.toApplicationContext(applicationContext));
        Log.i("mPOS", "+++++++++ mPOS version=" + getVersion() + " (" + BuildConfig.VERSION_CODE + ")  debug build=" + BuildConfig.DEBUG_BUILD + " +++++++++"  );
        // Every mode except UNKNOWN gets the same DefaultProvider; the mode only travels inside
        // providerOptions.
        switch (providerOptions.getProviderMode()) {
            case UNKNOWN:
                throw new IllegalArgumentException("providerMode must not be UNKNOWN");
            default:
                return new DefaultProvider(platformToolkit, providerOptions);
        }
    }

    public static TransactionProvider createTransactionProvider(Context applicationContext, ProviderMode providerMode, String identifier, String secretKey) {
        // Options are built with every TransactionAction enabled through EnumSet.allOf; unlike
        // createProvider, this path does not reject an UNKNOWN mode itself and logs no version
        // line.
        ProviderOptions providerOptions = MposHelper.getProviderOptionsFactory().createProviderOptions(providerMode, identifier, secretKey, EnumSet.allOf(TransactionAction.class));
        AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(ContextHelper.toApplicationContext(applicationContext));
        return new DefaultTransactionProvider(platformToolkit, providerOptions);
    }

    /**
     * The version string, e.g. "2.5.0"
     */
    public static String getVersion() {
        return SDK_VERSION;
    }

    public static void loginWithApplication(Context applicationContext, ProviderMode providerMode, String applicationCredentials, String username, String password, final LoginListener listener) {
        AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(ContextHelper.toApplicationContext(applicationContext));

        // Keeps the requested name because the success callback's own username parameter shadows
        // it; onLoginSuccessful gets the requested name first and the processor-returned name
        // second.
        final String loginedUsername = username;
        ProviderHelper.createAccountProcessor(platformToolkit.getDeviceInformation(), platformToolkit.getAssetsLoader(), providerMode)
                .login(applicationCredentials, username, password,new LoginListener2() {
           @Override
           public void success(String username, String accessToken) {
               listener.onLoginSuccessful(loginedUsername, username, accessToken);
           }


            @Override
            public void failure(MposError error) {
                listener.onLoginFailure(loginedUsername, error);
            }
        });
    }

    /**
     * username is final so the anonymous PasswordResetListener can pass it back on both success
     * and failure.
     */
    public static void requestPasswordResetForApplication(Context applicationContext, ProviderMode providerMode, String applicationCredentials, final String username, final PasswordResetRequestListener listener) {
        AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(ContextHelper.toApplicationContext(applicationContext));

        ProviderHelper.createAccountProcessor(platformToolkit.getDeviceInformation(), platformToolkit.getAssetsLoader(), providerMode)
                .requestPasswordReset(applicationCredentials, username, new PasswordResetListener() {
            @Override
            public void failure(MposError error) {
                listener.onPasswordResetRequestFailure(username, error);
            }

            @Override
            public void success() {
                listener.onPasswordResetRequestSuccessful(username);
            }
        });
    }

    public static ProviderOptionsFactory getProviderOptionsFactory() {
        return MposHelper.getProviderOptionsFactory();
    }

    public static Provider getOrCreateSharedProvider(Context applicationContext, ProviderOptions providerOptions) {
        Provider provider = null;
        // A provider is created and stored only when none is stored; otherwise the passed options
        // are ignored and the existing instance is returned unchanged.
        if (getSharedProvider() == null) {
            provider = createProvider(ContextHelper.toApplicationContext(applicationContext), providerOptions);
            setSharedProvider(provider);
        } else {
            Log.i("MPOS", "Reusing old instance.");
        }
        // Returns what MposHelper holds after the store, not the local variable, so both branches
        // read the provider from the same place.
        return getSharedProvider();
    }

    public static Provider getSharedProvider() {
        return MposHelper.getSharedProvider();
    }

    public static void setSharedProvider(Provider provider) {
        MposHelper.setSharedProvider(provider);
    }

    public static void clearSharedProvider() {
        MposHelper.clearSharedProvider();
    }
}
