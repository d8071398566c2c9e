package co.obvolio.paypalapi.util;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class ApiErrorHandlerClassic implements ErrorHandler {

    /**
     * Unwraps the RetrofitError, so callers see its cause; when the failure has no underlying
     * exception, the RetrofitError itself is returned.
     */
    @Override
    public Throwable handleError(RetrofitError cause) {
        return cause.getCause() != null ? cause.getCause() : cause;
    }
}
