package io.mpos.transactions;

/**
 * The potentially returned status of a transaction.
 */
public enum TransactionStatus {

    /**
     * An undefined value.
     */
    UNKNOWN,

    /**
     * Indicates that the transaction has been registered at the server and is not yet sent to a processor.
     */
    INITIALIZED,

    /**
     * The transaction pending.
     */
    PENDING,

    /**
     * A finally approved transaction.
     */
    APPROVED,

    /**
     * A finally declined transaction.
     */
    DECLINED,

    /**
     * A finally invalid transaction.
     */
    ERROR,

    /**
     * A finally aborted transaction.
     */
    ABORTED,

}
