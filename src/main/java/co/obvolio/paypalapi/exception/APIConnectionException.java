package co.obvolio.paypalapi.exception;

/**
 * Thrown when a REST request got no response from the server at all.
 */
public class APIConnectionException extends PaypalException {

	private static final long serialVersionUID = 1L;

	/**
	 * e is the I/O failure that kept any response from arriving.
	 */
	public APIConnectionException(String message, Throwable e) {
		super(message, e);
	}
}
