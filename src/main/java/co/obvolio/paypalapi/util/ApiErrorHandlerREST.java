/*
 * Maps a failed Retrofit call onto the PaypalException types by HTTP status, so callers of the
 * REST API catch typed errors instead of RetrofitError; Retrofit throws the Throwable this handler
 * returns.
 */
package co.obvolio.paypalapi.util;

import co.obvolio.paypalapi.exception.APIConnectionException;
import co.obvolio.paypalapi.exception.APIException;
import co.obvolio.paypalapi.exception.AuthenticationException;
import co.obvolio.paypalapi.exception.InvalidRequestException;
import co.obvolio.paypalapi.exception.PaypalException;
import co.obvolio.paypalapi.model.REST.ApiError;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class ApiErrorHandlerREST implements ErrorHandler {

    @Override
    public Throwable handleError(RetrofitError cause) {
        PaypalException e;
        // No response means no HTTP reply arrived, as in a network failure, so only the message
        // and cause are kept.
        if (cause.getResponse() != null) {
            // A 401 is reported without reading the body, 400 becomes InvalidRequestException, and
            // 404 and every other status become APIException, each holding the body parsed as
            // ApiError.
            if (cause.getResponse().getStatus() == 401) {
                e = new AuthenticationException();
            } else if (cause.getResponse().getStatus() == 404) {
                ApiError obj = (ApiError) cause.getBodyAs(ApiError.class);
                e = new APIException(obj, cause.getCause());
            } else if (cause.getResponse().getStatus() == 400) {
                ApiError obj = (ApiError) cause.getBodyAs(ApiError.class);
                e = new InvalidRequestException(obj, cause.getCause());
            } else {
                ApiError obj = (ApiError) cause.getBodyAs(ApiError.class);
                e = new APIException(obj, cause.getCause());
            }
        } else {
            e = new APIConnectionException(cause.getMessage(), cause.getCause());
        }
        return e;
    }
}
