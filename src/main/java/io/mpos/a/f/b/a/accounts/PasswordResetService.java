/*
 * Asks the backend to reset a profile's password by posting the application, profile and device
 * identifiers as a form to the base URL plus "accounts/password-reset". Unlike the login client,
 * the caller's callback is handed straight to the base client, so the reply is not parsed or
 * checked here.
 */
package io.mpos.a.f.b.a.accounts;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.PayworksClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;

public class PasswordResetService extends PayworksClient {

    private HashMap<String, String> parameters = new HashMap<String, String>();

    public PasswordResetService(DeviceInformation deviceInformation, String applicationIdentifier, String profileIdentifier, ProviderMode mode, AccessoryServiceCallback callback) {
        super(deviceInformation, callback, mode);

        this.path = "accounts/password-reset";

        String deviceIdentifier = deviceInformation.getDeviceIdentifier();

        // The deviceIdentifier field is still sent when the device reports none, filled with a
        // fixed placeholder.
        if (deviceIdentifier == null) {
            deviceIdentifier = "not available";
        }

        parameters.put("applicationIdentifier", applicationIdentifier);
        parameters.put("profileIdentifier", profileIdentifier);
        parameters.put("deviceIdentifier", deviceIdentifier);
    }

    @Override
    public String getUrl() {
        return getBaseUrl() + path;
    }

    @Override
    public void prepareRequest() {
        postForm(getUrl(), parameters);
    }
}
