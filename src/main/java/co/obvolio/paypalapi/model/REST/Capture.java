package co.obvolio.paypalapi.model.REST;

/**
 * A capture resource (REST capture calls); no field of it is read.
 */
public class Capture {
}
