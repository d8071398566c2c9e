package io.mpos.shared;

import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptionsFactory;
import io.mpos.shared.provider.DefaultProviderOptionsFactory;

/**
 * Static holder for one Provider shared across the application, plus access to the default options
 * factory.
 */
public class MposHelper {

    /**
     * Starts out null and returns to null after clearSharedProvider, so getSharedProvider callers
     * must handle null.
     */
    private static Provider sharedProvider = null;

    public static void clearSharedProvider() {
        sharedProvider = null;
    }

    public static ProviderOptionsFactory getProviderOptionsFactory() {
        // Every call returns a new factory instance; callers should not rely on getting the same
        // object twice.
        return new DefaultProviderOptionsFactory();
    }

    /**
     * If a shared {@link Provider} is set in order to support Activity states (in particular, change of Rotation) the
     * application should take care of re-registering for callbacks at the appropriate subsystem listener interfaces.
     * 
     * @return a shared SubSystem
     * @see Provider
     */
    public static Provider getSharedProvider() {
        return sharedProvider;
    }

    /**
     * A null argument throws instead of clearing; clearSharedProvider is the only way to reset the
     * shared provider.
     */
    public static void setSharedProvider(Provider sharedProvider) {
        if (sharedProvider == null) {
            throw new IllegalArgumentException("The sharedProvider reference must not be null");
        }
        MposHelper.sharedProvider = sharedProvider;
    }

}
