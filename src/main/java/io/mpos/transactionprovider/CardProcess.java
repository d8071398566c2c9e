/*
 * Card read handle: abort check, abort request and the card read's details.
 */
package io.mpos.transactionprovider;

import io.mpos.transactions.CardDetails;

/**
 * A running card read.
 */
public interface CardProcess {

    boolean canBeAborted();

    boolean requestAbort();

    CardDetails getCardDetails();
}
