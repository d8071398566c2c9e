/*
 * Registers a reader for the current merchant by sending a PUT of a provisioning payload to
 * merchants/<merchantIdentifier>/readers, with a BackendWhitelistedAccessoriesServiceResponseDTO
 * expected in reply. The constructor fixes the path and payload, and prepareRequest sends them.
 */
package io.mpos.accessory.service;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;

public class ProvisionAccessoryService extends MerchantAuthClient {

    private BackendProvisionAccessoryPayloadDTO payload;

    public ProvisionAccessoryService(final BackendProvisionAccessoryPayloadDTO payload,
                                final DeviceInformation deviceInformation,
                                final AccessoryServiceCallback callback,
                                final ProviderMode providerMode,
                                final ProviderOptions providerOptions) {

        super(deviceInformation, callback, providerMode, providerOptions);

        // getMerchantIdentifier is read after super has run, so the path takes the identifier the
        // base class holds at construction; unlike the per-reader services, no accessoryId is set.
        this.setPath("merchants/"+getMerchantIdentifier()+"/readers");
        this.payload = payload;
    }


    @Override
    public void prepareRequest() {
        put(getUrl(), payload, BackendWhitelistedAccessoriesServiceResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
