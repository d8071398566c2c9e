package co.obvolio.paypalapi.model.REST;

/**
 * A page of payments (REST payment list call); no field of it is read.
 */
public class PaymentCollection {
}
