package co.obvolio.paypalapi.exception;

import co.obvolio.paypalapi.model.REST.ApiError;

/**
 * An InvalidResourceException occurs when the server can't fulfill a valid request for some reason.
 */
public class InvalidResourceException extends PaypalException {

	private static final long serialVersionUID = 1L;

	public InvalidResourceException(ApiError apiError, Throwable e) {
		// Only the message of the ApiError survives; apiError must be non-null.
		super(apiError.getMessage(), e);
	}

	/**
	 * The details string is passed to the parent as is.
	 */
	public InvalidResourceException(String message,
			String details) {
		super(message, details);
	}

}
