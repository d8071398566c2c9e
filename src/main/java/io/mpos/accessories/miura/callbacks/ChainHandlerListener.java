package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;

/**
 * Result of a chain handler's exchange with the reader. Handlers report under several names; they all end in onSuccess or onFailure.
 */
public interface ChainHandlerListener {
    /**
     * The only abstract method. Every success alias below ends here.
     */
    void onSuccess(AbstractMiuraChainHandler handler);

    /**
     * An implementer overrides this or onError; each of the two hands over to the other.
     */
    default void onFailure(AbstractMiuraChainHandler handler, MposError error) { onError(handler, error); };

    /**
     * Overriding onSuccess covers this name, onCompleted and onFinished too, because they all
     * forward to it.
     */
    default void onChainHandlerSuccess(AbstractMiuraChainHandler handler) { onSuccess(handler); };

    default void onCompleted(AbstractMiuraChainHandler handler) { onSuccess(handler); };

    default void onFinished(AbstractMiuraChainHandler handler) { onSuccess(handler); };

    /**
     * Forwards to onFailure, so it reaches whichever of onFailure and onError the implementer
     * overrides.
     */
    default void onChainHandlerFailure(AbstractMiuraChainHandler handler, MposError error) { onFailure(handler, error); };

    default void onError(AbstractMiuraChainHandler handler, MposError error) { onFailure(handler, error); };
}
