/*
 * Connects the SDK's transaction processor calls to backend HTTP services. Each public method
 * builds one service or request object with an anonymous AccessoryServiceCallback, then starts it
 * with prepareRequest(). The callback turns the outcome into a single listener call. On success,
 * the shared DTOConversionHelper builds a Transaction from the response, so listeners receive a
 * transaction rebuilt from backend data rather than the object passed in. Registration and session
 * lookup also store the returned whitelist readers and processing options in the provider's
 * resource handler, which executeTransaction later asks for the whitelist entry of a transaction's
 * accessory. The provider must be a DefaultProvider, because the constructor and several methods
 * cast it.
 */
package io.mpos.payworks.processor;

import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.internal.processor.TransactionProcessor;
import io.mpos.processor.listeners.ProcessedTransactionListener;
import io.mpos.processor.listeners.TransactionExecuteListener;
import io.mpos.processor.listeners.TransactionFinalizeListener;
import io.mpos.processor.listeners.TransactionListener2;
import io.mpos.processor.listeners.TransactionLookupListener;
import io.mpos.processor.listeners.TransactionRefundListener;
import io.mpos.processor.listeners.TransactionRegistrationListener;
import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.BaseHttpClient;
import io.mpos.a.f.b.a.transactions.CaptureTransactionService;
import io.mpos.a.f.b.a.transactions.ExecuteTransactionService;
import io.mpos.a.f.b.a.transactions.MetricsService;
import io.mpos.a.f.b.a.transactions.RefundService;
import io.mpos.a.f.b.a.transactions.TransactionSessionCreateService;
import io.mpos.a.f.b.a.transactions.TransactionSessionStatusService;
import io.mpos.a.f.b.a.transactions.VoidFinalizeTransactionService;
import io.mpos.a.f.b.a.transactions.VoidTransactionRequest;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Set;

public class PayworksTransactionProcessor extends TransactionProcessor {

    private final String logTag = "PayworksTransactionProcessor";
    private Profiler profiler = Profiler.getInstance();

    private ProviderOptions providerOptions;
    private DTOConversionHelper dtoHelper;
    private final DeviceInformation deviceInformation;
    /**
     * Taken once from the provider's resource handler in the constructor. The success paths of
     * registration and session lookup store the raw whitelist reader DTOs here, keyed by merchant
     * identifier.
     */
    private WhitelistCache whitelistCache;

    /**
     * The provider passed to super must be a DefaultProvider, or the cast on the last line throws
     * ClassCastException during construction. One DTOConversionHelper is created here and shared
     * by every callback of this processor.
     */
    public PayworksTransactionProcessor(DeviceInformation deviceInformation,
                                        Provider provider,
                                        ProviderOptions providerOptions) {
        super(provider);
        this.providerOptions = providerOptions;
        this.dtoHelper = new DTOConversionHelper();
        this.deviceInformation = deviceInformation;
        this.whitelistCache = ((DefaultProvider) this.provider).getResourceHandler().getWhitelistCache();
    }

    @Override
    public void sendMetrics(final GenericOperationSuccessFailureListener<TransactionProcessor, Void> listener) {
        Log.t(logTag, "sendMetrics");

        // The listener is optional only here: with null, the request still runs and its outcome is
        // dropped. Success reports a null Void result because the metrics response object is
        // ignored.
        new MetricsService(deviceInformation, this.providerOptions.getProviderMode(), this.providerOptions, new AccessoryServiceCallback() {

            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                if (listener != null) {
                    listener.onOperationFailure(PayworksTransactionProcessor.this, mposError);
                }
            }

            @Override
            public void onSuccess(BaseHttpClient sender, Object response) {
                if (listener != null) {
                    listener.onOperationSuccess(PayworksTransactionProcessor.this, null);
                }
            }
        }).prepareRequest();
    }

    @Override
    public void executeTransaction(final Transaction transaction, final TransactionExecuteListener listener) {
        Log.t(logTag, "executeTransaction");

        WhitelistAccessory whitelistAccessory = null;
        try {
            // The transaction must be a DefaultTransaction so its accessory can be read. The
            // result is the whitelist entry held by the resource handler, which registration and
            // session lookup fill from backend responses.
            whitelistAccessory = ((DefaultProvider) provider).getResourceHandler().getWhitelistAccessoryForAccessory(((DefaultTransaction) transaction).getAccessory());
        } catch (MposRuntimeException e) {
            //An error occurred!
            listener.failure(transaction, e.getError());
            // Returning here means no backend request is sent when the whitelist lookup throws.
            // The listener gets the MposError carried inside the runtime exception instead of the
            // exception itself.
            return;
        }

        new ExecuteTransactionService(deviceInformation, this.providerOptions.getProviderMode(), whitelistAccessory, new AccessoryServiceCallback<BackendExecuteTransactionResponseDTO>() {

            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                listener.failure(transaction, mposError);
            }

            // The local transaction built from response.getData() shadows the method parameter. So
            // failure reports the caller's object, while success reports the rebuilt one.
            @Override
            public void onSuccess(BaseHttpClient sender, BackendExecuteTransactionResponseDTO response) {

                //Create Transaction from given response

                Transaction transaction = dtoHelper.createTransactionFromBackendTransactionDTO(response.getData());

                listener.success(transaction);
            }
        }, transaction).prepareRequest();
    }

    @Override
    public void finalizeTransaction(final Transaction transaction, final TransactionFinalizeListener listener) {
        Log.t(logTag, "finalizeTransaction");

        // Finalize and void share the same shape. The transaction comes from data.getTransaction()
        // with the response's embedded part attached. Failure reports the original transaction,
        // success the rebuilt one.
        new VoidFinalizeTransactionService(deviceInformation, this.providerOptions.getProviderMode(), new AccessoryServiceCallback<BackendTransactionServicesResponseDTO>() {

            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                listener.failure(transaction, mposError);
            }

            @Override
            public void onSuccess(BaseHttpClient sender, BackendTransactionServicesResponseDTO response) {

                //Create Transaction from given response

                Transaction transaction = dtoHelper.createTransactionFromBackendTransactionDTO(response.getData().getTransaction(), response.getEmbedded());

                listener.success(transaction);
            }
        }, transaction).prepareRequest();
    }

    @Override
    public void voidTransaction(final Transaction transaction, final ProcessedTransactionListener listener) {
        Log.t(logTag, "voidTransaction");

        // Mirrors finalizeTransaction but sends a VoidTransactionRequest. Both pass the original
        // transaction into the service constructor, so the service reads what it needs from that
        // object.
        new VoidTransactionRequest(deviceInformation, this.providerOptions.getProviderMode(), new AccessoryServiceCallback<BackendTransactionServicesResponseDTO>() {

            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                listener.failure(transaction, mposError);
            }

            @Override
            public void onSuccess(BaseHttpClient sender, BackendTransactionServicesResponseDTO response) {
                //Create Transaction from given response

                Transaction transaction = dtoHelper.createTransactionFromBackendTransactionDTO(response.getData().getTransaction(), response.getEmbedded());

                listener.success(transaction);
            }
        }, transaction).prepareRequest();
    }

    @Override
    public void captureTransaction(TransactionParameters parameters, final TransactionListener2 listener) {
        Log.t(logTag, "captureTransaction");

        // Capture starts from TransactionParameters rather than an existing Transaction, so the
        // failure callback carries only the error. The transaction is read directly from the
        // response body via getData() plus getEmbedded().
        new CaptureTransactionService(deviceInformation, providerOptions.getProviderMode(), providerOptions, parameters, new AccessoryServiceCallback<BackendTransactionInBodyServicesResponseDTO>() {

            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                listener.failure(mposError);
            }

            @Override
            public void onSuccess(BaseHttpClient sender, BackendTransactionInBodyServicesResponseDTO response) {
                Transaction transaction = dtoHelper.createTransactionFromBackendTransactionDTO(response.getData(), response.getEmbedded());
                listener.success(transaction);
            }

        }).prepareRequest();
    }

    @Override
    public void refundTransactionV2(TransactionParameters parameters, final TransactionRefundListener listener) {
        Log.t(logTag, "refundTransactionV2");

        // The literal "v2" is handed to RefundService together with the parameters.
        // refundTransactionV21 is the identical flow except that it passes "v2.1", so changes to
        // refund handling usually belong in both methods.
        new RefundService(deviceInformation, providerOptions.getProviderMode(), providerOptions, "v2", parameters, new AccessoryServiceCallback<BackendTransactionInBodyServicesResponseDTO>() {

            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                listener.failure(mposError);
            }

            @Override
            public void onSuccess(BaseHttpClient sender, BackendTransactionInBodyServicesResponseDTO response) {
                Transaction transaction = dtoHelper.createTransactionFromBackendTransactionDTO(response.getData(), response.getEmbedded());
                listener.success(transaction);
            }

        }).prepareRequest();
    }

    @Override
    public void registerTransaction(final TransactionParameters parameters, final TransactionRegistrationListener listener) {

        // Success does more than report a transaction. It stores the whitelist and processing
        // options from the response first, then builds the transaction and access token and calls
        // the listener once with both.
        new TransactionSessionCreateService(deviceInformation, providerOptions.getProviderMode(), providerOptions, parameters, new AccessoryServiceCallback<BackendTransactionServicesResponseDTO>() {

            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                listener.failure(mposError);
            }

            @Override
            public void onSuccess(BaseHttpClient sender, BackendTransactionServicesResponseDTO response) {

                //Write whitelist items away from response body

                Set<WhitelistAccessory> whitelistAccessories = dtoHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(response.getData().getWhiteListReaders());

                // The raw reader DTOs are cached per merchant identifier, while the converted set
                // replaces the resource handler's whitelist. Both run before listener.success, so
                // the new whitelist and options are in place by the time the caller learns of
                // success.
                whitelistCache.put(providerOptions.getMerchantIdentifier(), response.getData().getWhiteListReaders());
                ((DefaultProvider)provider).getResourceHandler().updateWhitelist(whitelistAccessories);

                //Write processing options away from response body

                ProcessingOptionsContainer processingOptions = dtoHelper.createProcessingOptionsFromProcessingOptionsDTO(response.getData().getProcessingOptions());

                ((DefaultProvider)provider).getResourceHandler().setProcessingOptionsContainer(processingOptions);

                //Create Transaction from given response

                Transaction transaction = dtoHelper.createTransactionFromBackendTransactionResponseDataDTO(response.getData());

                // The access token comes from the embedded part of the response, not from data. It
                // is handed to the listener next to the transaction, not stored by this processor.
                String accessToken = dtoHelper.createAccessTokenFromResponseEmbeddedDTO(response.getEmbedded());

                listener.success(transaction, accessToken);
            }

        }).prepareRequest();
    }

    @Override
    public void lookupTransactionWithSessionIdentifier(final String sessionIdentifier, final TransactionLookupListener listener) {
        Log.t(logTag, "lookupTransactionWithSessionIdentifier");

        // The same side effects as registerTransaction, keyed by a session identifier instead of
        // parameters. This service is built from providerOptions alone, without a separate
        // provider mode argument.
        new TransactionSessionStatusService(deviceInformation, providerOptions, sessionIdentifier, new AccessoryServiceCallback<BackendTransactionServicesResponseDTO>() {

            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                listener.failure(sessionIdentifier, mposError);
            }

            @Override
            public void onSuccess(BaseHttpClient sender, BackendTransactionServicesResponseDTO response) {

                // Here the cache is written before the readers are converted, the reverse of
                // registerTransaction. The listener still sees the same end state, since both
                // steps finish before it is called.
                whitelistCache.put(providerOptions.getMerchantIdentifier(), response.getData().getWhiteListReaders());

                //Write whitelist items away from response body

                Set<WhitelistAccessory> whitelistAccessories = dtoHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(response.getData().getWhiteListReaders());

                ((DefaultProvider) provider).getResourceHandler().updateWhitelist(whitelistAccessories);

                //Write processing options away from response body

                ProcessingOptionsContainer processingOptions = dtoHelper.createProcessingOptionsFromProcessingOptionsDTO(response.getData().getProcessingOptions());

                ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(processingOptions);

                //Create Transaction from given response

                Transaction transaction = dtoHelper.createTransactionFromBackendTransactionResponseDataDTO(response.getData());

                String accessToken = dtoHelper.createAccessTokenFromResponseEmbeddedDTO(response.getEmbedded());

                // The session identifier is echoed back on both success and failure, so a listener
                // handling several lookups can match each result to its request.
                listener.success(sessionIdentifier, transaction, accessToken);
            }

        }).prepareRequest();
    }

    @Override
    public void refundTransactionV21(TransactionParameters parameters, final TransactionRefundListener listener) {
        Log.t(logTag, "refundTransactionV21");

        // Same flow as refundTransactionV2. The only difference is the "v2.1" string passed to
        // RefundService.
        new RefundService(deviceInformation, providerOptions.getProviderMode(), providerOptions, "v2.1", parameters, new AccessoryServiceCallback<BackendTransactionInBodyServicesResponseDTO>() {

            @Override
            public void onFailure(BaseHttpClient sender, MposError mposError) {
                listener.failure(mposError);
            }

            @Override
            public void onSuccess(BaseHttpClient sender, BackendTransactionInBodyServicesResponseDTO response) {
                Transaction transaction = dtoHelper.createTransactionFromBackendTransactionDTO(response.getData(), response.getEmbedded());
                listener.success(transaction);
            }

        }).prepareRequest();
    }

}
