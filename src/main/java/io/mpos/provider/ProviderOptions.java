package io.mpos.provider;

import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * The merchant credentials, mode and supported actions a provider is created with.
 */
public interface ProviderOptions {

    String getMerchantIdentifier();

    /**
     * The key goes with getMerchantIdentifier. Keep it out of logs and error text.
     */
    String getMerchantSecretKey();

    ProviderMode getProviderMode();

    EnumSet<TransactionAction> getSupportedActions();
}
