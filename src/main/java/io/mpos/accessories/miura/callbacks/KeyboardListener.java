/*
 * Key presses reported by the reader, each passed with the chain handler that received it.
 */
package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;

/**
 * Keys pressed on the reader.
 */
public interface KeyboardListener {
    void onKeyPressed(AbstractMiuraChainHandler handler, AccessoryKeyEvent key);

    /**
     * An alias that passes its arguments to onKeyPressed unchanged.
     */
    default void onKeyEvent(AbstractMiuraChainHandler handler, AccessoryKeyEvent key) { onKeyPressed(handler, key); };
}
