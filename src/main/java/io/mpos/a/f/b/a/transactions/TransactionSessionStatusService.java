/*
 * Fetches a transaction session's state with a GET on "transactionSessions/<session id>" at API
 * version "v2.1", reading the reply as a BackendTransactionServicesResponseDTO. The provider mode
 * for the base client is taken from the options rather than from a separate argument.
 */
package io.mpos.a.f.b.a.transactions;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;

public final class TransactionSessionStatusService extends MerchantAuthClient {

    public TransactionSessionStatusService(DeviceInformation deviceInformation, ProviderOptions options, String sessionIdentifier, AccessoryServiceCallback callback) {
        super(deviceInformation, callback, options.getProviderMode(), options);

        // The session identifier is used as given; no encoding is applied here.
        setPath("transactionSessions/" + sessionIdentifier);
    }

    @Override
    public void prepareRequest() {
        get(getUrl(), BackendTransactionServicesResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
