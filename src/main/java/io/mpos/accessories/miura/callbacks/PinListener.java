package io.mpos.accessories.miura.callbacks;

import io.mpos.shared.accessories.events.AccessoryPinEvent;

/**
 * PIN entry events the reader reports.
 */
public interface PinListener {
    /**
     * digits reaches AccessoryPinUpdateListener.update as the digit count, widened to int.
     */
    void onPinEvent(AccessoryPinEvent event, byte digits);
}
