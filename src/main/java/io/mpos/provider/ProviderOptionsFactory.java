package io.mpos.provider;

import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * Describes the creation of {@link ProviderOptions}
 */
public interface ProviderOptionsFactory {

    /**
     * Generates a {@link ProviderOptions}. The {@link ProviderMode} is usually {@link ProviderMode#LIVE} or
     * {@link ProviderMode#SANDBOX} to switch between the two backends to which the mPOS SDK can connect.
     * 
     * @param providerMode
     *            {@link ProviderMode}
     * @param identifier
     *            String
     * @param key
     *            String
     * @param supportedTransactionActions
     *            EnumSet{@literal <}{@link TransactionAction}{@literal >}
     * @return {@link ProviderOptions}
     */
    public ProviderOptions createProviderOptions(ProviderMode providerMode, String identifier, String key, EnumSet<TransactionAction> supportedTransactionActions);
}
