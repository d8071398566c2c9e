package io.mpos.transactionprovider;

/**
 * Status and completion of a card read.
 */
public interface ReadCardProcessListener {
    void onStatusChanged(CardProcess cardProcess, CardProcessDetails details);

    /**
     * Gets the same details type as onStatusChanged, holding the final state.
     */
    void onCompleted(CardProcess cardProcess, CardProcessDetails details);
}
