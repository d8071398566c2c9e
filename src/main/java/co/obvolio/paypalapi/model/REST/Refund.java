package co.obvolio.paypalapi.model.REST;

/**
 * A refund resource (REST refund calls); no field of it is read.
 */
public class Refund {
}
