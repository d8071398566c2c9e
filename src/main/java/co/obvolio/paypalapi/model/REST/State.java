package co.obvolio.paypalapi.model.REST;

/**
 * Enumeration of various payment states.
 */
public enum State {

	/**
	 * Lower case on purpose, so the constant names match the payment state values as they arrive.
	 */
	ok, pending, authorized, captured, partially_captured, expired, voided, completed, failed, refunded, partially_refunded

}
