/*
 * Names five payment service types as enum constants.
 */
package co.obvolio.model;

public enum ServiceType {
    STRIPE,
    PAYMILL,
    CONEKTA,
    PAYPAL_REST,
    PAYPAL_CLASSIC;
}
