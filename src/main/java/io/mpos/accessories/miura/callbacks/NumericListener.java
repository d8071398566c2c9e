/*
 * The outcome of a number entry on the reader: the entered number as a string, a cancellation, or
 * a failure with its error.
 */
package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;

/**
 * Result of a number entry on the reader.
 */
public interface NumericListener {
    void onNumberEntered(AbstractMiuraChainHandler handler, String number);

    void onCancelled(AbstractMiuraChainHandler handler);

    void onFailure(AbstractMiuraChainHandler handler, MposError error);

    /**
     * Passes the entered string on to onNumberEntered unchanged.
     */
    default void onNumericValue(AbstractMiuraChainHandler handler, String number) { onNumberEntered(handler, number); };

    /**
     * Counts a number entry that is not available as a cancellation: it goes to onCancelled with
     * no further detail.
     */
    default void onNotAvailable(AbstractMiuraChainHandler handler) { onCancelled(handler); };

    default void onError(AbstractMiuraChainHandler handler, MposError error) { onFailure(handler, error); };
}
