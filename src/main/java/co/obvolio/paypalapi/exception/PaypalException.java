package co.obvolio.paypalapi.exception;

/**
 * Base of the PayPal REST exceptions. Unchecked, since Retrofit throws whatever the error handler
 * returns from service methods that declare no exceptions.
 */
public class PaypalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PaypalException() {
		super();
	}

	public PaypalException(String message, Throwable e) {
		super(message, e);
	}

	/**
	 * The details text, such as a raw response, is appended to the message.
	 */
	public PaypalException(String message, String details) {
		// A null details gives the message alone, e.g. "Bad request".
		super(details == null ? message : message + ": " + details);
	}

	public PaypalException(String code, String message, Throwable e) {
		// A null code gives the message alone. Code "404" with "Not found" gives "404: Not found".
		super(code == null ? message : code + ": " + message, e);
	}
}
