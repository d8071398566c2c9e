/*
 * Callback for a battery status that was asked for. Implementers provide onBatteryStatusReceived
 * and onError.
 */
package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;

/**
 * Battery status requested from the reader.
 */
public interface BatteryStatusListener2 {
    void onBatteryStatusReceived(AbstractMiuraChainHandler handler, int level, AccessoryBatteryState state);

    void onError(AbstractMiuraChainHandler handler, MposError error);

    /**
     * A default alias: a call under this name reaches onBatteryStatusReceived with the same
     * arguments.
     */
    default void onBatteryStatus(AbstractMiuraChainHandler handler, int level, AccessoryBatteryState state) { onBatteryStatusReceived(handler, level, state); };
}
