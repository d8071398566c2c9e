/*
 * Captures an earlier transaction, named by the referenced transaction identifier in the
 * parameters. It posts a capture payload to "transactions/<id>/capture", with receipt options
 * appended as a query string. The path and payload are both fixed in the constructor, and
 * prepareRequest only sends them and reads the body as a
 * BackendTransactionInBodyServicesResponseDTO.
 */
package io.mpos.a.f.b.a.transactions;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCaptureTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

public class CaptureTransactionService extends MerchantAuthClient {

    /**
     * Field initialisers run after the super constructor returns, so the base client's object
     * mapper exists here and the builder is ready before the constructor body builds the path with
     * it.
     */
    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getObjectMapper());

    private BackendCaptureTransactionPayloadDTO payload;

    public CaptureTransactionService(DeviceInformation deviceInformation, ProviderMode mode,
                                     ProviderOptions options, TransactionParameters parameters, AccessoryServiceCallback callback) {
        super(deviceInformation, callback, mode, options);

        // The path is built once, so changing the parameters after construction does not change
        // the request.
        path = "transactions/" + parameters.getReferencedTransactionIdentifier() + "/capture?" + queryBuilder.buildReceiptQuery(deviceInformation);
        payload = new DTOConversionHelper().createCaptureTransactionPayloadDTOFromTransactionParameters(parameters);
    }

    @Override
    public void prepareRequest() {
        post(getUrl(), payload, BackendTransactionInBodyServicesResponseDTO.class);
    }
}
