package io.mpos.accessories.miura.callbacks;

import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;

/**
 * Card slot changes the reader reports on its own.
 */
public interface CardStatusListener {
    /**
     * MiuraStatusModule passes this on as success, and onCardEventChanged as update.
     */
    void onCardStatus(AccessoryCardEvent event);

    void onCardEventChanged(AccessoryCardEvent event);

    void onError(AbstractMiuraChainHandler handler, MposError error);
}
