package co.obvolio.paypalapi.exception;

import co.obvolio.paypalapi.model.REST.ApiError;

/**
 * An InvalidRequestException occurs if the processing of the REST API request was not valid/permissible
 */
public class InvalidRequestException extends PaypalException {

	private static final long serialVersionUID = 1L;

	public InvalidRequestException(ApiError apiError, Throwable e) {
		// The ApiError is used only for its message and is not kept; it must be non-null.
		super(apiError.getMessage(), e);
	}

	/**
	 * Details are passed up to PaypalException as text, with no cause.
	 */
	public InvalidRequestException(String message,
			String details) {
		super(message, details);
	}

}
