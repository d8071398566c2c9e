/*
 * Provider-wide listener for accessory state, transaction state and display updates.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

/**
 * Provider-wide events: accessory state, transaction state and display text.
 */
public interface ProviderComponentListener extends MposListener {
    void onAccessoryStateChange(Accessory accessory, AccessoryState accessoryState);

    /**
     * userInteractionRequired tells whether the new state needs someone to act.
     */
    void onTransactionStateChange(Transaction transaction, TransactionState transactionState, boolean userInteractionRequired);

    /**
     * Display text arrives as an array of lines together with its type and a support object.
     */
    void onDisplayUpdate(String[] lines, DisplayUpdateType displayUpdateType, DisplayUpdateSupport displayUpdateSupport);
}
