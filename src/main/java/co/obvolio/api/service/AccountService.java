/*
 * Retrofit interface for account routes; each method is synchronous and returns the parsed body,
 * and failed calls surface as whatever the registered ErrorHandler returns.
 */
package co.obvolio.api.service;

import co.obvolio.api.net.response.AccountDetailResponse;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.api.net.response.SignInResponse;
import co.obvolio.api.net.response.SignUpResponse;

import java.util.Map;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Service for account routes
 */
public interface AccountService {

    /**
     * Sign-up, sign-in, sign-out and password reset send untyped string maps as JSON bodies, so
     * key names are checked only by the server.
     */
    @POST("/rest/account/signup")
    SignUpResponse signUp(@Body Map<String, String> body);

    @POST("/rest/account/signin")
    SignInResponse signIn(@Body Map<String, String> body);

    @POST("/rest/account/signout")
    ApiResponse signOut(@Body Map<String, String> body);

    @POST("/rest/account/forgetpassword")
    ApiResponse resetPassword(@Body Map<String, String> body);

    /**
     * The only GET here; the device id travels in a device-id header and the account id in the
     * path.
     */
    @GET("/rest/account/{account_id}/detail")
    AccountDetailResponse accountDetail(@Header("device-id") String deviceId,
                                @Path("account_id") String accountId);

}
