package io.mpos.transactions;

/**
 * Details of the shopper of a transaction.
 */
public interface ShopperDetails {
}
