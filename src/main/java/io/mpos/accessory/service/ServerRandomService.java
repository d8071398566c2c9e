/*
 * Asks the backend for a server random used in a reader's authentication by posting to
 * readers/verifone/<serialNumber>/authentication/serverRandom, with a BackendDataStatusResponseDTO
 * expected in reply. The constructor sets only the path and accessoryId.
 */
package io.mpos.accessory.service;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;

/**
 * Requests the server random used in the authentication of a Verifone reader.
 */
public class ServerRandomService extends MerchantAuthClient {

    public ServerRandomService(final DeviceInformation deviceInformation,
                                         final AccessoryServiceCallback callback,
                                         final ProviderMode providerMode,
                                         final ProviderOptions providerOptions,
                                         final String serialNumber) {

        super(deviceInformation, callback, providerMode, providerOptions);

        this.setPath("readers/verifone/"+serialNumber+"/authentication/serverRandom");
        this.accessoryId = serialNumber;

    }

    @Override
    public void prepareRequest() {
        // The POST has a null body, so the serial number in the path is the only request-specific
        // input.
        post(getUrl(), null, BackendDataStatusResponseDTO.class);
    }
}
