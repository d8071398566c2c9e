package co.obvolio.paypalapi.util;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class ApiErrorHandlerClassic implements ErrorHandler {

    /**
     * Unwraps the RetrofitError, so callers see its cause; this may be null when the failure has
     * no underlying exception.
     */
    @Override
    public Throwable handleError(RetrofitError cause) {
        return cause.getCause();
    }
}
