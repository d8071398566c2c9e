/*
 * Retrofit interface for provider routes; every route but the list puts a provider name in the
 * path, link and update share LinkProviderRequest, unlink takes a string map, and payworks takes
 * its own request type.
 */
package co.obvolio.api.service;

import co.obvolio.api.net.request.LinkPayworksRequest;
import co.obvolio.api.net.request.LinkProviderRequest;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.api.net.response.ProviderResponse;

import java.util.Map;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface ProviderService {

    /**
     * The account id path value comes first and the device-id header second, the reverse of the
     * parameter order in AccountService and ViewService.
     */
    @GET("/rest/provider/account/{account_id}/list")
    ProviderResponse getProviders(@Path("account_id") String accountId, @Header("device-id") String deviceId);

    /**
     * Link and update declare the raw LinkProviderRequest, so the provider token type is not
     * checked against the provider named in the path.
     */
    @POST("/rest/provider/{provider}/link")
    ApiResponse linkProvider(@Path("provider") String provider, @Body LinkProviderRequest request);

    @POST("/rest/provider/{provider}/unlink")
    ApiResponse unlinkProvider(@Path("provider") String provider, @Body Map<String, String> body);

    @POST("/rest/provider/{provider}/payworks")
    ApiResponse linkPayworks(@Path("provider") String provider, @Body LinkPayworksRequest request);

    @PUT("/rest/provider/{provider}/update")
    ApiResponse updateProvider(@Path("provider") String provider, @Body LinkProviderRequest request);
}
