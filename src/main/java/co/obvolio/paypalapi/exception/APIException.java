package co.obvolio.paypalapi.exception;

import co.obvolio.paypalapi.model.REST.ApiError;

/**
 * Exceptions that indicate an error with the API when processing an REST API request.
 */
public class APIException extends PaypalException {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the ApiError constructor; the other constructors leave it null.
	 */
	private ApiError apiError;

	public APIException(ApiError apiError, Throwable e) {
		// apiError must be non-null, since its message is read first.
		super(apiError.getMessage(), e);
		this.apiError = apiError;
	}

	public APIException(String message, Throwable e) {
		super(message, e);
	}

    public APIException(String code, String message, Throwable error) {
        super(code, message, error);
    }

    /**
     * May return null when built from a plain message or code.
     */
    public ApiError getApiError() {
		return apiError;
	}

}
