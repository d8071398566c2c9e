/*
 * Fetches the configuration a reader must have by sending a GET to
 * readers/<serialNumber>/requiredConfiguration and mapping the reply to
 * BackendAccessoryServicesResponseDTO. The constructor only sets the path and accessoryId, and
 * prepareRequest sends no body.
 */
package io.mpos.accessory.service;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccessoryServicesResponseDTO;

/**
 * Service will be called if the required configuration will be retrieved.
 */
public class RequiredConfigurationService extends MerchantAuthClient {


    public RequiredConfigurationService(final DeviceInformation deviceInformation,
                                        final AccessoryServiceCallback callback,
                                        final ProviderMode providerMode,
                                        final ProviderOptions providerOptions,
                                        final String serialNumber) {

        super(deviceInformation, callback, providerMode, providerOptions);

        // The serial number is used twice, once as a path segment here and once as accessoryId
        // below.
        this.setPath("readers/"+serialNumber+"/requiredConfiguration");
        this.accessoryId = serialNumber;
    }

    @Override
    public void prepareRequest() {
        get(getUrl(), BackendAccessoryServicesResponseDTO.class);
    }
}
