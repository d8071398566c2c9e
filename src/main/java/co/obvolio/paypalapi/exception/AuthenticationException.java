package co.obvolio.paypalapi.exception;

/**
 * An authentication exception issue occurs if the processing of an API request can not authenticate the caller.
 */
public class AuthenticationException extends PaypalException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries no message, which suits a bare signal to retry.
     */
    public AuthenticationException(){
        super();
    }

    /**
     * The second argument holds the raw response text, not a cause.
     */
    public AuthenticationException(String message, String response){
        super(message,response);
    }
}
