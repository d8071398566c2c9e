package io.mpos.transactions.actionresponse;

/**
 * Answer to a transaction action (signature, identification, application selection).
 */
public interface TransactionActionResponse {
}
