package io.mpos.transactions.actionsupport;

/**
 * Data that comes with a transaction action request.
 */
public interface TransactionActionSupport {
}
