/*
 * Lists the readers registered for the current merchant by sending a GET to
 * merchants/<merchantIdentifier>/readers and mapping the reply to
 * BackendWhitelistedAccessoriesServiceResponseDTO. It uses the same path and v2.1 API version as
 * ProvisionAccessoryService, which writes to that list with a PUT.
 */
package io.mpos.accessory.service;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;

public class WhitelistedReadersService extends MerchantAuthClient {

    public WhitelistedReadersService(final DeviceInformation deviceInformation,
                               final AccessoryServiceCallback<BackendWhitelistedAccessoriesServiceResponseDTO> callback,
                               final ProviderMode providerMode,
                               final ProviderOptions providerOptions) {

        super(deviceInformation, callback, providerMode, providerOptions);

        // No serial number is involved, so accessoryId is left as the base class sets it.
        this.setPath("merchants/" + getMerchantIdentifier() + "/readers");
    }

    @Override
    public void prepareRequest() {
        get(getUrl(), BackendWhitelistedAccessoriesServiceResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
