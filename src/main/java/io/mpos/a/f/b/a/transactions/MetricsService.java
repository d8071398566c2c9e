/*
 * Posts a metrics DTO from createBackendMetricsDTO to the "metrics" path, overriding the API
 * version with "v2.1".
 */
package io.mpos.a.f.b.a.transactions;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;

public class MetricsService extends MerchantAuthClient {

    BackendMetricsDTO metrics;

    public MetricsService(DeviceInformation deviceInformation, ProviderMode mode,
                          ProviderOptions options, AccessoryServiceCallback callback) {
        super(deviceInformation, callback, mode, options);

        path = "metrics";
    }

    @Override
    public void prepareRequest() {
        // A fresh DTO is built on every prepareRequest and stored in the field before posting,
        // rather than once in the constructor.
        metrics = new DTOConversionHelper().createBackendMetricsDTO();
        post(getUrl(), metrics, BackendMetricsDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
