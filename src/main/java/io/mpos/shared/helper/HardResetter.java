/*
 * Tears down a provider's accessories during a hard reset. Each accessory is disconnected
 * asynchronously, and the reset variant first resets the abort handle of any transaction still
 * running on that accessory. Neither method waits for the disconnects to finish: a failure is only
 * logged, and a success is ignored.
 */
package io.mpos.shared.helper;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.provider.ResourceHandler;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.ArrayList;
import java.util.Set;

/**
 * Drops every accessory of a provider on a hard reset, without waiting for any result.
 */
public final class HardResetter {

    private static final String TAG = "HardResetter";

    private HardResetter() {
    }

    public static void cancelConnectingToAccessories(Set<Accessory> accessories) {
        // Loops over a copy, so the set can change while the disconnects are being started without
        // disturbing the iteration.
        for (Accessory accessory : new ArrayList<>(accessories)) {
            disconnect(accessory);
        }
    }

    /**
     * A transaction still running on an accessory ends as if the accessory were gone.
     */
    public static void resetAndDisconnectAccessories(ResourceHandler resourceHandler, Set<Accessory> accessories) {
        for (Accessory accessory : new ArrayList<>(accessories)) {
            // Every running transaction is cast to DefaultTransaction; a transaction of any other
            // type would throw ClassCastException here.
            DefaultTransaction transaction = (DefaultTransaction) resourceHandler.getTransactionRunningOnAccessory(accessory);
            if (transaction != null && transaction.getWorkflowAbort() != null) {
                // The reset happens before the disconnect. An accessory with no running
                // transaction, or with no abort handle, is simply disconnected.
                transaction.getWorkflowAbort().reset();
            }
            disconnect(accessory);
        }
    }

    private static void disconnect(final Accessory accessory) {
        ((AbstractAccessory) accessory).disconnect(new SuccessFailureListener() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(MposError error) {
                Log.w(TAG, "disconnect on hard reset failed: " + error);
            }
        });
    }
}
