/*
 * Posts a key payload for one reader to the backend and expects a
 * BackendGenerateKeysAccessoryServiceResponseDTO in reply. The constructor builds the path
 * readers/<serialNumber>/keys, keeps the payload in keys and records the serial number as
 * accessoryId, and prepareRequest later posts that stored payload to getUrl().
 */
package io.mpos.accessory.service;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;

public class GenerateKeysService extends MerchantAuthClient {
    /**
     * Payload used as the request body; it is set once in the constructor and read only by
     * prepareRequest.
     */
    BackendGenerateKeysAccessoryServicePayloadDTO keys;
    public GenerateKeysService(final DeviceInformation deviceInformation,
                               final AccessoryServiceCallback callback,
                               final ProviderMode providerMode,
                               final ProviderOptions providerOptions,
                               final String serialNumber,
                               final BackendGenerateKeysAccessoryServicePayloadDTO keys) {

        super(deviceInformation, callback, providerMode, providerOptions);
        this.setPath("readers/" + serialNumber + "/keys");
        this.keys = keys;
        this.accessoryId = serialNumber;

    }

    @Override
    public void prepareRequest() {
        post(getUrl(), keys, BackendGenerateKeysAccessoryServiceResponseDTO.class);
    }

    /**
     * Sets the API version this service reports to v2.1 in place of the base class value.
     */
    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
