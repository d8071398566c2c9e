package co.obvolio.paypalapi.model.REST;

/**
 * Error body of a failed REST call.
 */
public class ApiError {

	/**
	 * Null when the error body had no message field.
	 */
	private String message;

	public String getMessage() {
		return message;
	}
}
