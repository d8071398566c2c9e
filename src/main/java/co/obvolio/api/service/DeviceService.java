/*
 * Retrofit interface for device routes: activate and existing-register POST a body and parse an
 * ActivateDeviceResponse, while settings, push token and in-use state are PUT to paths keyed by
 * device id.
 */
package co.obvolio.api.service;

import co.obvolio.api.model.ControlSettings;
import co.obvolio.api.net.request.RegisterExistingRequest;
import co.obvolio.api.net.response.ActivateDeviceResponse;
import co.obvolio.api.net.response.ApiResponse;

import java.util.Map;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface DeviceService {

    @POST("/rest/device/activate")
    ActivateDeviceResponse activateDevice(@Body Map<String, String> body);

    /**
     * Takes the raw RegisterExistingRequest, so a stripe_token of any type compiles and is sent as
     * set.
     */
    @POST("/rest/device/existing/register")
    ActivateDeviceResponse registerExistingDevice(@Body RegisterExistingRequest body);

    /**
     * The whole ControlSettings model is sent as the body, not a map of changed values.
     */
    @PUT("/rest/device/{device_id}/settings")
    ApiResponse updateSettings(@Path("device_id") String deviceId,
                               @Body ControlSettings settings);

    /**
     * Push token and in-use updates take string maps, so their keys are checked only by the
     * server.
     */
    @PUT("/rest/device/{device_id}/token")
    ApiResponse updatePushToken(@Path("device_id") String deviceId,
                                @Body Map<String, String> body);

    @PUT("/rest/device/{device_id}/inuse")
    ApiResponse deviceInUse(@Path("device_id") String deviceId,
                            @Body Map<String, String> body);

}
