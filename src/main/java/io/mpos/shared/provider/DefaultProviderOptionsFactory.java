/*
 * Builds ProviderOptions objects that simply return the mode, merchant identifier, key and
 * supported actions passed to the factory.
 */
package io.mpos.shared.provider;

import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderOptionsFactory;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * Creates plain value {@link ProviderOptions}.
 */
public class DefaultProviderOptionsFactory implements ProviderOptionsFactory {

    @Override
    public ProviderOptions createProviderOptions(final ProviderMode providerMode, final String identifier, final String key,
                                                 final EnumSet<TransactionAction> supportedTransactionActions) {
        // Each call makes a new anonymous object that captures the final parameters. Nothing is
        // checked, so a null argument comes back as null from its getter.
        return new ProviderOptions() {
            @Override
            public String getMerchantIdentifier() {
                return identifier;
            }

            @Override
            public String getMerchantSecretKey() {
                return key;
            }

            @Override
            public ProviderMode getProviderMode() {
                return providerMode;
            }

            @Override
            public EnumSet<TransactionAction> getSupportedActions() {
                // Returns the same EnumSet that was passed in, so later changes to that set show
                // through here.
                return supportedTransactionActions;
            }
        };
    }
}
