/*
 * The outcome of a confirmation prompt: the InteractionResult of the key press, or an error from
 * the chain handler.
 */
package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.InteractionResult;

/**
 * The key pressed to answer a confirmation.
 */
public interface KeyPressListener {
    void success(AbstractMiuraChainHandler handler, InteractionResult result);

    void failure(AbstractMiuraChainHandler handler, MposError error);

    /**
     * Default aliases send onKeyResult to success and onError to failure, so implementers write
     * only success and failure.
     */
    default void onKeyResult(AbstractMiuraChainHandler handler, InteractionResult result) { success(handler, result); };

    default void onError(AbstractMiuraChainHandler handler, MposError error) { failure(handler, error); };
}
