package co.obvolio.paypalapi.exception;

/**
 * A ResourceNotFoundException exception can occur if the processing of an API request was called with a resource that was not found or the call was not at a valid endpoint.
 */
public class ResourceNotFoundException extends PaypalException {

    private static final long serialVersionUID = 1L;

    /**
     * Both values are plain strings; no ApiError or cause is kept.
     */
    public ResourceNotFoundException(String message, String details) {
        super(message, details);
    }

}
