/*
 * Posts a finalize request for a transaction's session to "transactionSessions/<session
 * id>/finalize", with receipt options in the query string. The payload comes from
 * createVoidFinalizeTransactionPayloadDTOFromTransaction with its flag set to false. Unlike the
 * capture and refund clients, it extends PayworksClient, and it also stores the transaction's
 * identifier in the inherited transactionId field.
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

public final class VoidFinalizeTransactionService extends PayworksClient {

    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getObjectMapper());
    private final BackendVoidFinalizeTransactionPayloadDTO payload;

    public VoidFinalizeTransactionService(DeviceInformation deviceInformation, ProviderMode mode,
                    AccessoryServiceCallback callback, Transaction transaction) {

        super(deviceInformation, callback, mode);

        // The session identifier is read from the transaction once, at construction; later changes
        // to the transaction do not alter this path.
        this.path = "transactionSessions/" + transaction.getSessionIdentifier() + "/finalize?" + queryBuilder.buildReceiptQuery(deviceInformation);

        // The payload is built once and kept final, so every prepareRequest on this instance sends
        // the same body.
        this.payload = new DTOConversionHelper().createVoidFinalizeTransactionPayloadDTOFromTransaction(transaction, false);

        // Records which transaction this request concerns in the base client's inherited field.
        this.transactionId = transaction.getIdentifier();
    }

    @Override
    public void prepareRequest() {
        post(getUrl(), this.payload, BackendTransactionServicesResponseDTO.class);
    }
}
