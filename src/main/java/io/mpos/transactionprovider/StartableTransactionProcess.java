package io.mpos.transactionprovider;

/**
 * A transaction process that is created first and started later.
 */
public interface StartableTransactionProcess extends TransactionProcess {
    /**
     * Creating and starting are separate steps, and start begins the process.
     */
    void start();
}
