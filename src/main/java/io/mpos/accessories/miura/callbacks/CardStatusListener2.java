/*
 * The outcome of waiting for a card: a detected card with its type and magstripe information, a
 * cancellation with its reason, or a failure with the chain handler and error.
 */
package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;

/**
 * Result of waiting for a card on the reader.
 */
public interface CardStatusListener2 {
    void onCardDetected(AbstractMiuraChainHandler handler, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation);

    void onCancelled(AbstractMiuraChainHandler handler, AbstractCardProcessingModule.CancelReason reason);

    void onFailure(AbstractMiuraChainHandler handler, MposError error);

    /**
     * The default aliases send onCancel to onCancelled and onError to onFailure, so an implementer
     * writes only the three abstract methods.
     */
    default void onCancel(AbstractMiuraChainHandler handler, AbstractCardProcessingModule.CancelReason reason) { onCancelled(handler, reason); };

    default void onError(AbstractMiuraChainHandler handler, MposError error) { onFailure(handler, error); };
}
