package co.obvolio.paypalapi.model.REST;

/**
 * Card of a funding instrument; the number comes masked apart from its last digits.
 */
public class CreditCard {

	/**
	 * Masked, so only the trailing digits are meaningful for display.
	 */
	private String number;
	private String type;

	public String getNumber() {
		return number;
	}

	public String getType() {
		return type;
	}
}
