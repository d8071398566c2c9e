package co.obvolio.paypalapi.model.REST;

/**
 * An amount as sent by the REST API: the total as a decimal string and its currency code.
 */
public class Amount {

	private String currency;
	/**
	 * Kept as a string, e.g. "10.50", so no decimal digits are lost to float rounding.
	 */
	private String total;

	public String getCurrency() {
		return currency;
	}

	public String getTotal() {
		return total;
	}
}
