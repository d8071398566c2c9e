package io.mpos.provider;

import io.mpos.transactions.parameters.TransactionParameters;

/**
 * This interface extends the regular {@link Provider} interface with methods that depend on the server sub system.
 */
public interface ProviderWithServerSubsystem extends Provider {

    /**
     * Registers a new {@link io.mpos.transactions.Transaction}.
     * 
     * @param transactionParameters
     *            A {@link TransactionParameters} object.
     */
    void registerTransaction(TransactionParameters transactionParameters);

}
