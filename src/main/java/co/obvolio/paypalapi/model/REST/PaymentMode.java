package co.obvolio.paypalapi.model.REST;

/**
 * Enumeration of various payment modes.
 */
public enum PaymentMode {

	/**
	 * Gson matches constant names directly, so they stay in upper case.
	 */
	INSTANT_TRANSFER, MANUAL_BANK_TRANSFER, DELAYED_TRANSFER, ECHECK

}
