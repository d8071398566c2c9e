/*
 * The outcomes of a card read: the card details, an MposError, or an abort that carries no data.
 */
package io.mpos.accessories.components.card;

import io.mpos.errors.MposError;
import io.mpos.transactions.CardDetails;

/**
 * Result of reading a card.
 */
public interface ReadCardListener {
    void success(CardDetails cardDetails);

    void failure(MposError error);

    void aborted();
}
