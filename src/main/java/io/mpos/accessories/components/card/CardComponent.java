/*
 * Card reading outside a transaction: readCard takes the options built by CardParameters and
 * reports the result to a ReadCardListener.
 */
package io.mpos.accessories.components.card;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;

/**
 * Reads a card without a transaction.
 */
public interface CardComponent extends AccessoryComponent {
    void readCard(ReadCardParameters parameters, ReadCardListener listener);
}
