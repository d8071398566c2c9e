/*
 * Immutable bus event that carries a transaction, its new state and a flag. All three are fixed at
 * construction and passed together to provider listeners.
 */
package io.mpos.shared.events.providercomponent;

import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

/**
 * A transaction changed its state; the flag tells whether it can be aborted (user interaction).
 */
public final class TransactionStateChangedBusEvent extends ProviderComponentEvent {

    private final Transaction transaction;
    private final TransactionState state;
    /**
     * The flag is taken as given by the constructor; the event does not derive it from the state.
     */
    private final boolean userInteractionRequired;

    public TransactionStateChangedBusEvent(Transaction transaction, TransactionState state, boolean userInteractionRequired) {
        this.transaction = transaction;
        this.state = state;
        this.userInteractionRequired = userInteractionRequired;
    }

    /**
     * Forwards the three values to the listener's transaction-state callback, in the same order as
     * the constructor.
     */
    @Override
    public void dispatch(ProviderComponentListener listener) {
        listener.onTransactionStateChange(transaction, state, userInteractionRequired);
    }
}
