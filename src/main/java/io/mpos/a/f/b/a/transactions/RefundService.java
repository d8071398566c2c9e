/*
 * Refunds an earlier transaction by posting to "transactions/<referenced id>/refunds", with
 * receipt options in the query string and the API version the caller passed in. The body is a
 * small string map built in the constructor from the optional amount, currency, custom identifier
 * and subject. The reply is read as a BackendTransactionInBodyServicesResponseDTO.
 */
package io.mpos.a.f.b.a.transactions;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.HashMap;
import java.util.Map;

public class RefundService extends MerchantAuthClient {

    /**
     * Field initialisers run after the super constructor, so the object mapper is available when
     * this builder is made.
     */
    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getObjectMapper());
    private Map<String, String> parameters = new HashMap<String, String>();

    /**
     * Returned as-is by getApiVersion, so each instance can target a different API version.
     */
    private String apiVersion;

    public RefundService(DeviceInformation deviceInformation, ProviderMode mode,
                         ProviderOptions options, String apiVersion, TransactionParameters parameters, AccessoryServiceCallback callback) {
        super(deviceInformation, callback, mode, options);

        this.apiVersion = apiVersion;

        path = "transactions/" + parameters.getReferencedTransactionIdentifier() + "/refunds?" + queryBuilder.buildReceiptQuery(deviceInformation);

        // Amount and currency are sent only together; if either is missing, both are left out,
        // leaving the amount to the backend. The amount is written with toPlainString, so 1E+1
        // goes out as "10".
        if (parameters.getAmount() != null && parameters.getCurrency() != null) {
            this.parameters.put("amount", parameters.getAmount().toPlainString());
            this.parameters.put("currency", new CurrencyWrapper(parameters.getCurrency()).getIsoCode());
        }

        // Each optional field is added only when set, so an absent value is never sent as null or
        // empty.
        if (parameters.getCustomIdentifier() != null) {
            this.parameters.put("customIdentifier", parameters.getCustomIdentifier());
        }

        if (parameters.getSubject() != null) {
            this.parameters.put("subject", parameters.getSubject());
        }
    }

    @Override
    public void prepareRequest() {
        post(getUrl(), this.parameters, BackendTransactionInBodyServicesResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return apiVersion;
    }
}
