package co.obvolio.paypalapi.model.REST;

/**
 * Token answer of the REST identity calls; no field of it is read.
 */
public class IdentityResponse {
}
