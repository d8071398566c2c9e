package io.mpos.transactionprovider;

/**
 * A running card read.
 */
public interface CardProcess {
}
