/*
 * Authenticates a profile against the backend and hands back the parsed account data. The
 * constructor collects the application, profile and device identifiers into a form, and
 * prepareRequest posts that form to the base URL plus "accounts/authenticate". The base client
 * returns the raw String reply to this object, because the object acts as its own HTTP callback.
 * onSuccess checks the reply, parses it into a BackendAccountServicesResponseDTO and passes it to
 * the caller's callback. A null reply, a parse exception or a null parse result each go to that
 * same callback as a SERVER_INVALID_RESPONSE failure.
 */
package io.mpos.a.f.b.a.accounts;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.BaseHttpClient;
import io.mpos.backend.http.PayworksClient;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.BackendObjectMapper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccountServicesResponseDTO;

import java.util.HashMap;

public class LoginService extends PayworksClient implements AccessoryServiceCallback<String> {

    /**
     * Used only as the log tag when the raw response JSON is traced.
     */
    private final String serviceName = "LoginService";
    private HashMap<String, String> parameters = new HashMap<String, String>();

    /**
     * The caller's callback, which receives either the parsed DTO or an MposError; it never sees
     * the raw body.
     */
    private AccessoryServiceCallback<BackendAccountServicesResponseDTO> callback3;

    public LoginService(DeviceInformation deviceInformation, String applicationIdentifier, String profileIdentifier, String profileSecret, ProviderMode mode, AccessoryServiceCallback<BackendAccountServicesResponseDTO> callback) {
        super(deviceInformation, null, mode);

        // The base constructor was given null, so the inherited callback is pointed at this object
        // afterwards. Replies then reach the parsing in onSuccess rather than going straight to
        // the caller.
        this.callback = this;
        this.callback3 = callback;
        this.path = "accounts/authenticate";

        String deviceIdentifier = deviceInformation.getDeviceIdentifier();

        // Keeps the deviceIdentifier form field filled with a fixed placeholder when the device
        // reports no identifier.
        if (deviceIdentifier == null) {
            deviceIdentifier = "not available";
        }

        parameters.put("applicationIdentifier", applicationIdentifier);
        parameters.put("profileIdentifier", profileIdentifier);
        parameters.put("profileSecret", profileSecret);
        parameters.put("deviceIdentifier", deviceIdentifier);
    }

    @Override
    public void onFailure(BaseHttpClient baseHttpClient, MposError mposError) {
        // Transport failures are passed on unchanged, with the original client as the source.
        callback3.onFailure(baseHttpClient, mposError);
    }

    @Override
    public void onSuccess(BaseHttpClient baseHttpClient, String response) {

        // A missing body is reported as an invalid server response instead of being parsed.
        if (response == null) {
            MposError mposError = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No response received!");
            callback3.onFailure(this, mposError);
        } else {
            BackendAccountServicesResponseDTO backendAccountServicesResponseDTO;

            try {
                BackendObjectMapper mapper = new BackendObjectMapper();
                Log.t(serviceName, "Response JSON: " + response);
                backendAccountServicesResponseDTO = mapper.readValue(response, BackendAccountServicesResponseDTO.class);

            } catch (Exception e) {
                // The error text carries both the raw reply and the exception message, and the
                // exception is attached. The return stops the code after it from reporting success
                // as well.
                DefaultMposError mposError = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Weird response:" + response + " Exception thrown " + e.getLocalizedMessage());
                mposError.add(e);
                callback3.onFailure(this, mposError);
                return;
            }

            // Covers a mapper that returns null without throwing, which would otherwise reach the
            // caller as a null success.
            if (backendAccountServicesResponseDTO == null) {
                callback3.onFailure(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Could not parse server response:"+response));
            } else {
                callback3.onSuccess(this, backendAccountServicesResponseDTO);
            }
        }
    }

    @Override
    public String getUrl() {
        // The path is appended to the base URL with no separator added here.
        return getBaseUrl() + path;
    }

    @Override
    public void prepareRequest() {
        // Sends the four identifiers as a form-encoded POST body.
        postForm(getUrl(), parameters);
    }
}
