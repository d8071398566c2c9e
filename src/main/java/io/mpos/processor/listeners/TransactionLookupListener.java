/*
 * Lookup outcome, keyed by the identifier searched for; success also carries a logging URL string.
 */
package io.mpos.processor.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Processor callback of a transaction lookup.
 */
public interface TransactionLookupListener {
    void success(String identifier, Transaction transaction, String loggingUrl);

    void failure(String identifier, MposError error);
}
