/*
 * Lists a merchant's transactions page by page with a merchant-authenticated GET. The constructor
 * builds the query from offset, limit and an optional custom identifier, can add receipt fields,
 * and puts the path under the merchant identifier from the provider options. prepareRequest sends
 * it and expects a transaction list response.
 */
package io.mpos.provider.backend.requests;

import com.squareup.okhttp.HttpUrl;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;

public final class ListTransactionsRequest extends MerchantAuthClient {

    private ReceiptOptionsBuilder receiptOptions = new ReceiptOptionsBuilder(getObjectMapper());

    public ListTransactionsRequest(DeviceInformation deviceInformation, ProviderMode providerMode, ProviderOptions options,
                                   FilterParameters filterParameters, boolean includeReceipt, int offset, int limit,
                                   final AccessoryServiceCallback callback) {
        super(deviceInformation, callback, providerMode, options);
        // the URL is only built to obtain the query string; scheme and host are placeholders
        HttpUrl.Builder builder = new HttpUrl.Builder().scheme("http").host("localhost")
                .addQueryParameter("offset", String.valueOf(offset))
                .addQueryParameter("limit", String.valueOf(limit));
        // A null custom identifier adds no parameter. filterParameters itself is dereferenced, so
        // it must not be null.
        if (filterParameters.getCustomIdentifier() != null) {
            builder.addQueryParameter("customIdentifier", filterParameters.getCustomIdentifier());
        }
        // HttpUrl percent-encodes the values, so offset 20 and limit 10 give "offset=20&limit=10".
        String queryString = builder.build().query();
        if (includeReceipt) {
            // The receipt query is already encoded by ReceiptOptionsBuilder, so it is appended as
            // text rather than through the builder, which would encode it a second time.
            queryString = queryString + "&" + receiptOptions.buildReceiptQuery(deviceInformation);
        }
        setPath("merchants/" + options.getMerchantIdentifier() +"/transactions?" + queryString);
    }

    @Override
    public void prepareRequest() {
        get(getUrl(), BackendTransactionListResponseDTO.class);
    }

}
