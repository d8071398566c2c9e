/*
 * Callback contract through which a chain handler hands back received data as an untyped Map, or
 * reports an error instead.
 */
package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;

import java.util.Map;

public interface DataReceivedListener {
    void onDataReceived(AbstractMiuraChainHandler sender, Map data);
    void onError(AbstractMiuraChainHandler sender, MposError error);
}
