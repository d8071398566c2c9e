/*
 * Requests a reader's session key by posting the reader's authentication challenge to
 * readers/verifone/<serialNumber>/authentication/sessionKey, with a BackendDataStatusResponseDTO
 * expected in reply. The challenge is unpacked into a payload in the constructor, so
 * prepareRequest only posts what was built then.
 */
package io.mpos.accessory.service;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendSessionAuthenticationAccessoryServicePayloadDTO;

/*
Sends the reader's authentication challenge to request the session key of a Verifone reader.
* */
public class SessionKeyService extends MerchantAuthClient {

    /**
     * Holds the challenge data and KSN. VerifoneAuthenticationService uses the same DTO type but
     * fills only the first field.
     */
    BackendSessionAuthenticationAccessoryServicePayloadDTO payload;

    public SessionKeyService (final DeviceInformation deviceInformation,
                              final AccessoryServiceCallback callback,
                              final ProviderMode providerMode,
                              final ProviderOptions providerOptions,
                              final String serialNumber,
                              final AuthenticationChallenge authChallenge) {

        super(deviceInformation, callback, providerMode, providerOptions);

        this.setPath("readers/verifone/"+serialNumber+"/authentication/sessionKey");
        // authChallenge must not be null, because getData and getKsn are called on it during
        // construction.
        this.payload = new BackendSessionAuthenticationAccessoryServicePayloadDTO(authChallenge.getData(),authChallenge.getKsn());
        this.accessoryId = serialNumber;
    }

    @Override
    public void prepareRequest() {
        post(getUrl(), payload, BackendDataStatusResponseDTO.class);
    }
}
