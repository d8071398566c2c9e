package co.obvolio.api.net;

import co.obvolio.api.ControlApi;
import co.obvolio.api.net.response.ErrorResponse;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.mime.TypedInput;

/**
 * Handles API errors by parsing error response codes and returning custom error type
 */
public class ApiErrorHandler implements ErrorHandler {

    private static final String CHARSET = "UTF-8";

    @Override
    public Throwable handleError(RetrofitError cause) {
        ErrorResponse err = null;
        // With no HTTP response at all (network failure, for example), nothing is parsed and the
        // generic "Unknown Error" with code 400 is returned below.
        if (cause.getResponse() != null) {

            TypedInput t = cause.getResponse().getBody();
            if (t == null) { // If no body is returned, return an error with the message passed
                // An error response without a body still becomes an ApiException, with the
                // Retrofit message and the HTTP status as its code.
                return new ApiException(new ErrorResponse(cause.getMessage(), cause.getResponse().getStatus()));
            }

            try {
                InputStreamReader isr = new InputStreamReader(cause.getResponse().getBody().in(), CHARSET);
                Gson gson = ControlApi.getGson();
                // Gson returns null for an empty stream, so the setCode call below then throws and
                // lands in the NullPointerException branch.
                err = gson.fromJson(isr, ErrorResponse.class);
                // The HTTP status always overrides any code carried in the JSON body.
                err.setCode(cause.getResponse().getStatus());
            } catch(IOException e) {
                // On any read or parse failure the exception message is kept with the real HTTP
                // status, so every path yields an ApiException.
                err = new ErrorResponse(e.getLocalizedMessage(), cause.getResponse().getStatus());
            } catch(NullPointerException  e) {
                err = new ErrorResponse(e.getLocalizedMessage(), cause.getResponse().getStatus());
            } catch(Exception e) {
                err = new ErrorResponse(e.getLocalizedMessage(), cause.getResponse().getStatus());
            }

            if(err != null) {
                return new ApiException(err);
            }
        }

        return new ApiException(new ErrorResponse("Unknown Error", 400));
    }

}
