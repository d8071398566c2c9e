/*
 * Fetches one transaction by identifier with a merchant-authenticated GET and asks for its
 * receipts in the device locale and time zone. The path is fixed in the constructor, and
 * prepareRequest issues the call expecting a response that carries the transaction in its body.
 */
package io.mpos.provider.backend.requests;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;

public final class GetTransactionRequest extends MerchantAuthClient {
    private ReceiptOptionsBuilder receiptOptions = new ReceiptOptionsBuilder(getObjectMapper());

    public GetTransactionRequest(DeviceInformation deviceInformation,
                                 ProviderMode providerMode,
                                 ProviderOptions providerOptions,
                                 String transactionIdentifier,
                                 final AccessoryServiceCallback callback) {
        super(deviceInformation, callback, providerMode, providerOptions);
        String query = receiptOptions.buildReceiptQuery(deviceInformation);
        // The identifier is concatenated as given, so it goes into the path without encoding.
        setPath("transactions/" + transactionIdentifier + "?" + query);
    }

    @Override
    public void prepareRequest() {
        get(getUrl(), BackendTransactionInBodyServicesResponseDTO.class);
    }
}
