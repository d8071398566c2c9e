/*
 * Receives battery reports the reader pushes: level and state for a status report or a change, and
 * the failing chain handler with its error.
 */
package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;

/**
 * Battery status the reader reports on its own.
 */
public interface BatteryStatusListener {
    void onBatteryStatus(int level, AccessoryBatteryState state);

    void onBatteryChanged(int level, AccessoryBatteryState state);

    void onError(AbstractMiuraChainHandler handler, MposError error);
}
