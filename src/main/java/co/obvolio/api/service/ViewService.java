/*
 * Retrofit interface for view routes; each one POSTs a string map body with the device id in a
 * device-id header and the account id in the path.
 */
package co.obvolio.api.service;

import co.obvolio.api.net.response.CustomerDetailResponse;
import co.obvolio.api.net.response.DashboardResponse;
import co.obvolio.api.net.response.RevenueResponse;

import java.util.Map;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Service for view routes
 */
public interface ViewService {

    @POST("/rest/view/{account_id}/dashboard")
    DashboardResponse dashboard(@Header("device-id") String deviceId,
                                @Path("account_id") String accountId,
                                @Body Map<String, String> body);

    /**
     * Retrofit encodes path values, so an id containing a slash stays one segment instead of
     * adding a level to the route.
     */
    @POST("/rest/view/{account_id}/{customer_id}/details")
    CustomerDetailResponse customerDetail(@Header("device-id") String deviceId,
                                          @Path("account_id") String accountId,
                                          @Path("customer_id") String customerId,
                                          @Body Map<String, String> body);

    /**
     * The second segment is free, so graphId g1 gives /rest/view/{account_id}/g1; a graphId of
     * dashboard builds the same path as the dashboard route, and the server cannot tell the two
     * apart.
     */
    @POST("/rest/view/{account_id}/{graph_id}")
    RevenueResponse revenue(@Header("device-id") String deviceId,
                                 @Path("account_id") String accountId,
                                 @Path("graph_id") String graphId,
                                 @Body Map<String, String> body);

}
