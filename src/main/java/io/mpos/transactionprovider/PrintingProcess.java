package io.mpos.transactionprovider;

/**
 * A running receipt print.
 */
public interface PrintingProcess {
}
