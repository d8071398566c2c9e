/*
 * Handles transaction queries and customer receipt requests against the backend: listing
 * transactions with a filter and paging, fetching one transaction by identifier, and asking the
 * backend to send a receipt to an email address. Each method builds a request object with an
 * anonymous AccessoryServiceCallback and starts it with prepareRequest(). The callback passes the
 * caller's inputs back to the listener along with the result or MposError, so one listener can
 * serve several calls and tell them apart. Responses become Transaction objects through the
 * DTOConversionHelper created in the constructor.
 */
package io.mpos.payworks.processor;

import io.mpos.errors.MposError;
import io.mpos.internal.processor.TransactionQueryProcessor;
import io.mpos.processor.listeners.StringResultListener;
import io.mpos.processor.listeners.TransactionListListener;
import io.mpos.processor.listeners.TransactionLookupListener;
import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.BaseHttpClient;
import io.mpos.provider.backend.requests.GetTransactionRequest;
import io.mpos.provider.backend.requests.ListTransactionsRequest;
import io.mpos.provider.backend.requests.SendReceiptRequest;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

public class PayworksTxQueryProcessor extends TransactionQueryProcessor {

    private ProviderOptions providerOptions;
    private DTOConversionHelper dtoHelper;
    private DeviceInformation deviceInformation;

    public PayworksTxQueryProcessor(DeviceInformation deviceInformation,
                                    Provider provider,
                                    ProviderOptions providerOptions) {
        super(provider);
        this.providerOptions = providerOptions;
        this.dtoHelper = new DTOConversionHelper();
        this.deviceInformation = deviceInformation;
    }

    @Override
    public void queryTransactions(final FilterParameters filter, final boolean ascending, final int offset, final int limit, final TransactionListListener listener) {

        Log.t("PayworksTxQueryProcessor", "queryTransactions");

        // filter, ascending, offset and limit go to the request unchanged and come back unchanged
        // in both listener calls. On success, the list is built from the response's data together
        // with its embedded part, the same pairing used for single transactions.
        new ListTransactionsRequest(deviceInformation, this.providerOptions.getProviderMode(),
                this.providerOptions, filter, ascending, offset, limit, new AccessoryServiceCallback<BackendTransactionListResponseDTO>() {

            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                listener.failure(filter, ascending, offset, limit, mposError);
            }

            @Override
            public void onSuccess(BaseHttpClient sender, BackendTransactionListResponseDTO response) {
                List<Transaction> transactions = dtoHelper.createTransactionListFromBackendTransactionListDTO(response.getData(), response.getEmbedded());
                listener.success(filter, ascending, offset, limit, transactions);
            }
        }).prepareRequest();
    }

    @Override
    public void lookupTransaction(final String transactionIdentifier, final TransactionLookupListener listener) {

        Log.t("PayworksTxQueryProcessor", "lookupTransaction");

        new GetTransactionRequest(deviceInformation, this.providerOptions.getProviderMode(), this.providerOptions, transactionIdentifier, new AccessoryServiceCallback<BackendTransactionInBodyServicesResponseDTO>() {
            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                listener.failure(transactionIdentifier, mposError);
            }

            @Override
            public void onSuccess(BaseHttpClient sender, BackendTransactionInBodyServicesResponseDTO response) {
                Transaction transaction = dtoHelper.createTransactionFromBackendTransactionDTO(response.getData(), response.getEmbedded());
                // The third argument of TransactionLookupListener.success is the slot that
                // PayworksTransactionProcessor fills with an access token after a session lookup.
                // A lookup by transaction identifier produces no token, so null is passed there.
                listener.success(transactionIdentifier, transaction, null);
            }
        }).prepareRequest();
    }

    @Override
    public void sendCustomerReceiptForTransaction(final String transactionIdentifier, final String emailAddress, final String locale, final StringResultListener listener) {

        Log.t("PayworksTxQueryProcessor", "sendCustomerReceiptForTransaction");

        // The locale travels with the email address to the backend; this method does not check
        // either value.
        new SendReceiptRequest(deviceInformation, this.providerOptions.getProviderMode(), this.providerOptions, transactionIdentifier, emailAddress, locale, new AccessoryServiceCallback<BackendDataStatusResponseDTO>() {
            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                listener.failure(transactionIdentifier, mposError);
            }

            @Override
            public void onSuccess(BaseHttpClient sender, BackendDataStatusResponseDTO response) {
                // The status body is not read: any response that reaches onSuccess counts as
                // success, and the listener gets only the transaction identifier.
                listener.success(transactionIdentifier);
            }
        }).prepareRequest();
    }
}
