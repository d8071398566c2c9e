/*
 * Loads the whitelisted accessories for the current merchant and returns a pair holding either the
 * accessory set with a null error, or a null set with the error. The whitelist cache is checked
 * first under the merchant identifier; on a miss a WhitelistedReadersService request is built, and
 * the calling thread blocks on a one-count latch until a callback stores the result field. Because
 * it can block, the task is meant to run off the caller's thread, as PayworksAccessoryProcessor
 * does through Bolts Task.callInBackground. A successful network lookup also refills the cache and
 * updates the resource handler's processing options.
 */
package io.mpos.payworks.processor;

import io.mpos.errors.MposError;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.BaseHttpClient;
import io.mpos.accessory.service.WhitelistedReadersService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ResourceHandler;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class WhitelistLookupTask implements Callable {

    private DeviceInformation deviceInformation;
    private WhitelistCache whitelistCache;
    private DTOConversionHelper dtoConversionHelper;
    private ProviderOptions providerOptions;
    private ResourceHandler resourceHandler;
    /**
     * Count of one, released by whichever callback fires; a CountDownLatch cannot be reset, so
     * each instance supports one network wait.
     */
    private CountDownLatch latch;
    /**
     * Written by the service callback and read by the waiting thread after latch.await returns.
     */
    private TwoValueHolder<Set<WhitelistAccessory>, MposError> result;

    public WhitelistLookupTask(Provider provider, WhitelistCache whitelistCache) {
        this.latch = new CountDownLatch(1);
        this.dtoConversionHelper = new DTOConversionHelper();

        // The provider must be a DefaultProvider; device information, provider options and
        // resource handler are looked up once here.
        DefaultProvider defaultProvider = (DefaultProvider) provider;
        this.deviceInformation = defaultProvider.getPlatformToolkit().getDeviceInformation();
        this.whitelistCache = whitelistCache;
        this.providerOptions = defaultProvider.getProviderOptions();
        this.resourceHandler = defaultProvider.getResourceHandler();
    }

    public TwoValueHolder<Set<WhitelistAccessory>, MposError> loadWhitelistedAccessories() throws InterruptedException {
        TwoValueHolder<Set<WhitelistAccessory>, MposError> holder;

        // A null list means no cache entry; any non-null list, even an empty one, counts as a hit
        // and skips the network.
        List<BackendWhiteListReaderDTO> backendWhiteListReaderDTOs = whitelistCache.get(providerOptions.getMerchantIdentifier());
        Log.d("LookupWhitelistedAccTask", "cache has file=" + (backendWhiteListReaderDTOs != null));
        if (backendWhiteListReaderDTOs != null) {
            Set<WhitelistAccessory> availableAccessories = dtoConversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(backendWhiteListReaderDTOs);
            holder = new TwoValueHolder<>(availableAccessories, null);
        } else {
            Log.d("LookupWhitelistedAccTask", "asking the cloud.");
            WhitelistedReadersService after = new WhitelistedReadersService(deviceInformation, new AccessoryServiceCallback<BackendWhitelistedAccessoriesServiceResponseDTO>() {
                @Override
                public void onFailure(BaseHttpClient httpClient, MposError error) {
                    result = new TwoValueHolder<>(null, error);
                    latch.countDown();
                }

                @Override
                public void onSuccess(BaseHttpClient httpClient, BackendWhitelistedAccessoriesServiceResponseDTO companion) {
                    // Success refreshes the cache and installs the processing options from the
                    // same response, so the cache-hit path above leaves processing options
                    // unchanged.
                    whitelistCache.put(providerOptions.getMerchantIdentifier(), companion.getData().getWhitelistReaders());

                    ProcessingOptionsContainer processingOptions = dtoConversionHelper.createProcessingOptionsFromProcessingOptionsDTO(companion.getData().getProcessingOptions());
                    resourceHandler.setProcessingOptionsContainer(processingOptions);

                    Set<WhitelistAccessory> availableAccessories = dtoConversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(companion.getData().getWhitelistReaders());
                    result = new TwoValueHolder<>(availableAccessories, null);
                    latch.countDown();
                }
            }, providerOptions.getProviderMode(), providerOptions);
            after.prepareRequest();

            // blocks until one of the callbacks above has stored the result
            latch.await();
            // Safe to read once await returns, since one of the callbacks has assigned the result
            // before counting down.
            holder = result;
        }

        return holder;
    }

    @Override
    public Object call() throws InterruptedException {
        // An InterruptedException from the latch propagates, which Bolts reports as a faulted
        // task.
        return loadWhitelistedAccessories();
    }
}
