/*
 * Callback contract through which a chain handler reports a change of encryption details, giving
 * both the previous and the new state, or reports an error.
 */
package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetailsState;

public interface EncryptionDetailsListener {
    void onEncryptionDetailsChanged(AbstractMiuraChainHandler sender,
                                    EncryptionDetailsState oldState,
                                    EncryptionDetailsState newState);

    void onError(AbstractMiuraChainHandler sender, MposError error);
}
