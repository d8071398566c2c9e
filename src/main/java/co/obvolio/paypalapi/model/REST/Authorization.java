package co.obvolio.paypalapi.model.REST;

/**
 * An authorization resource (REST authorization calls); no field of it is read.
 */
public class Authorization {
}
