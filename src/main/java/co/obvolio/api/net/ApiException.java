/*
 * Runtime exception that carries an ErrorResponse instead of a message; it passes no message or
 * cause to its superclass, so details are read through getError.
 */
package co.obvolio.api.net;

import co.obvolio.api.net.response.ErrorResponse;

/**
 * Exception wrapper for errors
 */
public class ApiException extends RuntimeException {

    private ErrorResponse error;

    public ApiException(ErrorResponse res) {
        super();
        this.error = res;
    }

    public ErrorResponse getError() {
        return error;
    }

    public void setError(ErrorResponse error) {
        this.error = error;
    }
}
