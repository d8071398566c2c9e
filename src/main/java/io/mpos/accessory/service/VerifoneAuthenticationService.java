/*
 * Starts a reader's authentication by posting static server data to
 * readers/verifone/<serialNumber>/authentication/authentication, with a
 * BackendDataStatusResponseDTO expected in reply. It reuses the session authentication payload
 * type, putting ServerStatic in the data slot and leaving the second slot null.
 */
package io.mpos.accessory.service;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendSessionAuthenticationAccessoryServicePayloadDTO;

/**
 * Sends the static server authentication data to start the authentication of a Verifone reader.
 */
public class VerifoneAuthenticationService extends MerchantAuthClient {

    /**
     * Built once in the constructor and posted unchanged by prepareRequest.
     */
    BackendSessionAuthenticationAccessoryServicePayloadDTO payload;

    public VerifoneAuthenticationService(final DeviceInformation deviceInformation,
                                         final AccessoryServiceCallback callback,
                                         final ProviderMode providerMode,
                                         final ProviderOptions providerOptions,
                                         final String serialNumber,
                                         final String ServerStatic) {

        super(deviceInformation, callback, providerMode, providerOptions);

        this.setPath("readers/verifone/"+serialNumber+"/authentication/authentication");
        // The second argument, which SessionKeyService fills with the challenge KSN, is null here,
        // so only ServerStatic is sent.
        this.payload = new BackendSessionAuthenticationAccessoryServicePayloadDTO(ServerStatic,null);
        this.accessoryId = serialNumber;

    }

    @Override
    public void prepareRequest() {
        post(getUrl(), payload, BackendDataStatusResponseDTO.class);
    }
}
