/*
 * Builds a backend request that voids a transaction. The constructor derives the path from the
 * transaction's session identifier plus receipt query parameters, converts the transaction into
 * the void-finalize payload and records the transaction identifier. prepareRequest then posts that
 * payload to the resulting URL and expects a transaction services response.
 */
package io.mpos.a.f.b.a.transactions;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.PayworksClient;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.transactions.Transaction;

public final class VoidTransactionRequest extends PayworksClient {

    BackendVoidFinalizeTransactionPayloadDTO payload;
    /**
     * Field initializers run after the superclass constructor returns, so getObjectMapper() is
     * usable here and the builder exists before the constructor body builds the path.
     */
    private ReceiptOptionsBuilder receiptOptions = new ReceiptOptionsBuilder(getObjectMapper());

    public VoidTransactionRequest(DeviceInformation deviceInformation,
                                        ProviderMode providerMode,
                                        final AccessoryServiceCallback callback,
                                        Transaction transaction) {
        super(deviceInformation, callback, providerMode);

        // The receipt query follows "void?", so the void response asks for merchant and customer
        // receipts in the device locale and the JVM default time zone.
        path = "transactionSessions/" + transaction.getSessionIdentifier() +
                "/void?" + receiptOptions.buildReceiptQuery(deviceInformation);

        payload = new DTOConversionHelper().
                createVoidFinalizeTransactionPayloadDTOFromTransaction(transaction, true);
        transactionId = transaction.getIdentifier();
    }

    @Override
    public void prepareRequest() {
        post(getUrl(), payload, BackendTransactionServicesResponseDTO.class);
    }
}
