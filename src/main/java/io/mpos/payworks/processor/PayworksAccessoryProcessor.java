/*
 * Carries out accessory work against backend services: provisioning, fetching configuration,
 * software and firmware requirements, the authentication steps (server random, session key,
 * completion), key generation, update notification and whitelist lookup. Most methods first
 * resolve the accessory's whitelist entry through the provider's resource handler, report a lookup
 * failure straight to the listener and return, and otherwise build a service with that entry's
 * identifier and an anonymous callback, then call prepareRequest. Callbacks turn the response DTOs
 * into domain objects through one shared DTOConversionHelper. The whitelist cache, keyed by
 * merchant identifier, is shared with WhitelistLookupTask: provisioning writes to it and lookups
 * read it first.
 */
package io.mpos.payworks.processor;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.accessory.update.UpdateStates;
import io.mpos.internal.processor.AccessoryProcessor;
import io.mpos.internal.processor.listeners.AccessoryConfigurationListener;
import io.mpos.internal.processor.listeners.AccessoryKeysListener;
import io.mpos.processor.listeners.AccessoryProvisionListener2;
import io.mpos.processor.listeners.AccessoryRequirementsListener;
import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.BaseHttpClient;
import io.mpos.accessory.service.GenerateKeysService;
import io.mpos.accessory.service.NotifyAccessoryUpdatedService;
import io.mpos.accessory.service.ProvisionAccessoryService;
import io.mpos.accessory.service.RequiredConfigurationService;
import io.mpos.accessory.service.RequiredFirmwareService;
import io.mpos.accessory.service.RequiredSoftwareService;
import io.mpos.accessory.service.ServerRandomService;
import io.mpos.accessory.service.SessionKeyService;
import io.mpos.accessory.service.VerifoneAuthenticationService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.AccessoryKeysWrapper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccessoryServicesResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PayworksAccessoryProcessor extends AccessoryProcessor {

    private DeviceInformation deviceInformation;
    private ProviderOptions providerOptions;
    /**
     * One converter reused by every callback; it builds payloads from accessories and key options
     * and maps response DTOs back to whitelist accessories, requirement lists and keys.
     */
    private DTOConversionHelper dtoConversionHelper;
    /**
     * Cache reference fetched once at construction and handed to each WhitelistLookupTask, so
     * provisioning and lookups read and write the same per-merchant entries.
     */
    private WhitelistCache whitelistCache;

    public PayworksAccessoryProcessor(DeviceInformation deviceInformation, Provider provider, ProviderOptions providerOptions) {
        super(provider);
        this.deviceInformation = deviceInformation;
        this.providerOptions = providerOptions;
        this.dtoConversionHelper = new DTOConversionHelper();
        // The provider must be a DefaultProvider; any other Provider makes this cast throw
        // ClassCastException during construction.
        this.whitelistCache = ((DefaultProvider) this.provider).getResourceHandler().getWhitelistCache();
    }

    @Override
    public void provisionAccessory(final PaymentAccessory accessory, final AccessoryProvisionListener2 listener) {
        Log.t("AccessoryProcessor", "provisionAccessory");
        // Unlike the other operations, provisioning resolves no whitelist entry first; the request
        // payload is built directly from the accessory.
        BackendProvisionAccessoryPayloadDTO dto = dtoConversionHelper.createProvisionAccessoryPayloadDTO(accessory);

        ProvisionAccessoryService provisionAccessoryService = new ProvisionAccessoryService(dto, deviceInformation, new AccessoryServiceCallback<BackendWhitelistedAccessoriesServiceResponseDTO>() {
            @Override
            public void onFailure(BaseHttpClient httpClient, MposError error) {
                listener.failure(accessory, error);
            }

            @Override
            public void onSuccess(BaseHttpClient httpClient, BackendWhitelistedAccessoriesServiceResponseDTO companion) {
                // Stores the returned reader list under the current merchant identifier, so a
                // later lookupWhitelistedAccessories for the same merchant is answered from the
                // cache instead of the network.
                whitelistCache.put(providerOptions.getMerchantIdentifier(), companion.getData().getWhitelistReaders());
                // The same reader list is converted into the WhitelistAccessory set that the
                // listener receives along with the accessory.
                Set<WhitelistAccessory> availableAccessories = dtoConversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(companion.getData().getWhitelistReaders());
                listener.success(accessory, availableAccessories);
            }
        }, provider.getProviderMode(), providerOptions);
        provisionAccessoryService.prepareRequest();
    }

    @Override
    public void requestConfiguration(final PaymentAccessory accessory, final AccessoryConfigurationListener listener) {
        Log.t("AccessoryProcessor", "requestConfiguration");
        WhitelistAccessory wlAccessory;
        // Resolving the whitelist entry can throw MposRuntimeException; its error goes to the
        // listener before this method returns and no request is built.
        try {
            wlAccessory = ((DefaultProvider) provider).getResourceHandler().getWhitelistAccessoryForAccessory(accessory);
        } catch (MposRuntimeException e) {
            listener.failure(accessory, e.getError());
            return;
        }
        // The configuration request is keyed by the whitelist identifier rather than by the
        // accessory itself.
        RequiredConfigurationService requiredConfigurationService = new RequiredConfigurationService(deviceInformation, new AccessoryServiceCallback<BackendAccessoryServicesResponseDTO>() {
            @Override
            public void onFailure(BaseHttpClient httpClient, MposError error) {
                listener.failure(accessory, error);
            }

            @Override
            public void onSuccess(BaseHttpClient httpClient, BackendAccessoryServicesResponseDTO companion) {
                // Each file listed in the response data becomes one WhitelistAccessoryRequirement,
                // in the order the converter yields them.
                List<WhitelistAccessoryRequirement> accessoryRequirements = dtoConversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(companion.getData().getFiles());
                listener.success(accessory, accessoryRequirements);
            }
        }, provider.getProviderMode(), providerOptions, wlAccessory.getIdentifier());
        requiredConfigurationService.prepareRequest();
    }

    @Override
    public void requestSoftware(final PaymentAccessory accessory, final AccessoryRequirementsListener listener) {
        Log.t("AccessoryProcessor", "requestSoftware");
        WhitelistAccessory wlAccessory;
        try {
            wlAccessory = ((DefaultProvider) provider).getResourceHandler().getWhitelistAccessoryForAccessory(accessory);
        } catch (MposRuntimeException e) {
            listener.failure(accessory, e.getError());
            return;
        }
        // Same flow as requestConfiguration, but through RequiredSoftwareService and an
        // AccessoryRequirementsListener.
        RequiredSoftwareService requiredSoftwareService = new RequiredSoftwareService(deviceInformation, new AccessoryServiceCallback<BackendAccessoryServicesResponseDTO>() {
            @Override
            public void onFailure(BaseHttpClient httpClient, MposError error) {
                listener.failure(accessory, error);
            }

            @Override
            public void onSuccess(BaseHttpClient httpClient, BackendAccessoryServicesResponseDTO companion) {
                List<WhitelistAccessoryRequirement> accessoryRequirements = dtoConversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(companion.getData().getFiles());
                listener.success(accessory, accessoryRequirements);
            }
        }, provider.getProviderMode(), providerOptions, wlAccessory.getIdentifier());
        requiredSoftwareService.prepareRequest();
    }


    @Override
    public void continueAuthentication(final PaymentAccessory accessory, final AuthenticationChallenge challenge, final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        Log.t("AccessoryProcessor", "continueAuthentication");
        WhitelistAccessory wlAccessory;
        try {
            wlAccessory = ((DefaultProvider) provider).getResourceHandler().getWhitelistAccessoryForAccessory(accessory);
        } catch (MposRuntimeException e) {
            listener.onOperationFailure(accessory, e.getError());
            return;
        }
        // Sends the authentication challenge together with the whitelist identifier; the response
        // data is Base64 text holding the session key.
        SessionKeyService sessionKeyService = new SessionKeyService(deviceInformation, new AccessoryServiceCallback<BackendDataStatusResponseDTO>() {
            @Override
            public void onFailure(BaseHttpClient httpClient, MposError error) {
                listener.onOperationFailure(accessory, error);
            }

            @Override
            public void onSuccess(BaseHttpClient httpClient, BackendDataStatusResponseDTO companion) {
                // Decodes the Base64 text to raw bytes; for example data "AQID" becomes the three
                // bytes 1, 2, 3 passed to onOperationSuccess.
                byte[] sessionKey = Helper.decodeBase64AsBytes(companion.getData());
                listener.onOperationSuccess(accessory, sessionKey);
            }
        }, provider.getProviderMode(), providerOptions, wlAccessory.getIdentifier(), challenge);
        sessionKeyService.prepareRequest();
    }

    @Override
    public void requestFirmware(final PaymentAccessory accessory, final GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener) {
        Log.t("AccessoryProcessor", "requestFirmware");
        WhitelistAccessory wlAccessory;
        try {
            wlAccessory = ((DefaultProvider) provider).getResourceHandler().getWhitelistAccessoryForAccessory(accessory);
        } catch (MposRuntimeException e) {
            listener.onOperationFailure(accessory, e.getError());
            return;
        }
        // Same flow as requestConfiguration but through RequiredFirmwareService, reporting through
        // the generic onOperationSuccess and onOperationFailure callbacks.
        RequiredFirmwareService requiredFirmwareService = new RequiredFirmwareService(deviceInformation, new AccessoryServiceCallback<BackendAccessoryServicesResponseDTO>() {
            @Override
            public void onFailure(BaseHttpClient httpClient, MposError error) {
                listener.onOperationFailure(accessory, error);
            }

            @Override
            public void onSuccess(BaseHttpClient httpClient, BackendAccessoryServicesResponseDTO companion) {
                List<WhitelistAccessoryRequirement> accessoryRequirements = dtoConversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(companion.getData().getFiles());
                listener.onOperationSuccess(accessory, accessoryRequirements);
            }
        }, provider.getProviderMode(), providerOptions, wlAccessory.getIdentifier());
        requiredFirmwareService.prepareRequest();
    }

    @Override
    public void lookupWhitelistedAccessories(final GenericOperationSuccessFailureListener<AccessoryProcessor, Set<WhitelistAccessory>> callback) {
        // WhitelistLookupTask can block on a latch until its network callback fires, so it runs
        // through Bolts Task.callInBackground; the continuation turns its result holder into calls
        // on the callback, and the processor itself is passed as the callback's first argument.
        Task.callInBackground(new WhitelistLookupTask(provider, whitelistCache))
                .continueWith(new Continuation<TwoValueHolder<Set<WhitelistAccessory>, MposError>, Object>() {
                    @Override
                    public Object then(Task<TwoValueHolder<Set<WhitelistAccessory>, MposError>> task) {
                        // Three outcomes: a completed task whose holder has no error reports
                        // success with the accessory set; a holder carrying an error reports that
                        // error; a cancelled or faulted task, such as one interrupted while
                        // waiting on the latch, reports a failure built from the task's exception.
                        if (!task.isCancelled() && !task.isFaulted()) {
                            TwoValueHolder<Set<WhitelistAccessory>, MposError> result = task.getResult();
                            if (result.getSecond() == null) {
                                callback.onOperationSuccess(PayworksAccessoryProcessor.this, result.getFirst());
                            } else {
                                callback.onOperationFailure(PayworksAccessoryProcessor.this, result.getSecond());
                            }
                        } else {
                            DefaultMposError mposError = new DefaultMposError(task.getError());
                            callback.onOperationFailure(PayworksAccessoryProcessor.this, mposError);
                        }
                        // The continuation's own result is not used, so null is returned.
                        return null;
                    }
                });
    }

    @Override
    public void notifyAccessoryWasUpdated(final AbstractPaymentAccessory accessory, final UpdateStates updateStates, final GenericOperationSuccessFailureListener<Void, Void> listener) {
        Log.t("AccessoryProcessor", "notifyAccessoryWasUpdated");
        WhitelistAccessory wlAccessory;
        try {
            wlAccessory = ((DefaultProvider) provider).getResourceHandler().getWhitelistAccessoryForAccessory(accessory);
        } catch (MposRuntimeException e) {
            // The listener is typed Void for its first value, so null stands in where the other
            // methods pass the accessory.
            listener.onOperationFailure(null, e.getError());
            return;
        }
        // Sends the update states with the whitelist identifier; success carries no data, so both
        // listener arguments are null.
        NotifyAccessoryUpdatedService notifyAccessoryUpdatedService = new NotifyAccessoryUpdatedService(deviceInformation, new AccessoryServiceCallback<BackendDataStatusResponseDTO>() {
            @Override
            public void onFailure(BaseHttpClient httpClient, MposError error) {
                listener.onOperationFailure(null, error);
            }

            @Override
            public void onSuccess(BaseHttpClient httpClient, BackendDataStatusResponseDTO companion) {
                listener.onOperationSuccess(null, null);
            }
        }, provider.getProviderMode(), providerOptions, wlAccessory.getIdentifier(), updateStates);
        notifyAccessoryUpdatedService.prepareRequest();
    }

    @Override
    public void requestKeys(Map<String, Object> cryptoKeyOptions, final PaymentAccessory accessory, final AccessoryKeysListener listener) {
        Log.t("AccessoryProcessor", "requesting keys");

        WhitelistAccessory wlAccessory;
        try {
            wlAccessory = ((DefaultProvider) provider).getResourceHandler().getWhitelistAccessoryForAccessory(accessory);
        } catch (MposRuntimeException e) {
            listener.failure(accessory, e.getError());
            return;
        }
        // Wraps the raw crypto key options and converts them to the request payload before the
        // request is built, so a conversion error surfaces synchronously here.
        AccessoryKeysWrapper keysWrapper = new AccessoryKeysWrapper(cryptoKeyOptions);
        BackendGenerateKeysAccessoryServicePayloadDTO payloadDTO = dtoConversionHelper.createGenerateKeysAccessoryServicePayloadFromWrapper(keysWrapper);

        GenerateKeysService requiredFirmwareService = new GenerateKeysService(deviceInformation, new AccessoryServiceCallback<BackendGenerateKeysAccessoryServiceResponseDTO>() {
            @Override
            public void onFailure(BaseHttpClient httpClient, MposError error) {
                listener.failure(accessory, error);
            }

            @Override
            public void onSuccess(BaseHttpClient httpClient, BackendGenerateKeysAccessoryServiceResponseDTO companion) {
                // The whole response DTO, not only its data, is passed to the converter that
                // builds AccessoryKeys.
                AccessoryKeys keys = dtoConversionHelper.createAccessoryKeysFromGenerateAccessoryServiceResponse(companion);
                listener.success(accessory, keys);
            }
        }, provider.getProviderMode(), providerOptions, wlAccessory.getIdentifier(), payloadDTO);
        requiredFirmwareService.prepareRequest();
    }

    @Override
    public void completeAuthentication(final PaymentAccessory paymentAccessory, AuthenticationChallenge challenge, final GenericOperationSuccessFailureListener<Accessory, Void> listener) {
        Log.t("AccessoryProcessor", "completeAuthentication");
        WhitelistAccessory whitelistAccessory;

        try {
            whitelistAccessory = ((DefaultProvider) provider).getResourceHandler().getWhitelistAccessoryForAccessory(paymentAccessory);
        } catch (MposRuntimeException e) {
            listener.onOperationFailure(paymentAccessory, e.getError());
            return;
        }

        // Sends only the challenge data with the whitelist identifier; success carries no value,
        // so null is passed for the Void result.
        VerifoneAuthenticationService verifoneAuthenticationService = new VerifoneAuthenticationService(
                deviceInformation,
                new AccessoryServiceCallback<BackendDataStatusResponseDTO>() {
                    @Override
                    public void onFailure(BaseHttpClient httpClient, MposError error) {
                        listener.onOperationFailure(paymentAccessory, error);
                    }

                    @Override
                    public void onSuccess(BaseHttpClient httpClient, BackendDataStatusResponseDTO data) {
                        listener.onOperationSuccess(paymentAccessory, null);
                    }
                },
                provider.getProviderMode(),
                providerOptions,
                whitelistAccessory.getIdentifier(),
                challenge.getData());
        verifoneAuthenticationService.prepareRequest();
    }

    @Override
    public void startAuthentication(final PaymentAccessory paymentAccessory, final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        Log.t("AccessoryProcessor", "startAuthentication");
        WhitelistAccessory wlAccessory;

        try {
            wlAccessory = ((DefaultProvider) provider).getResourceHandler().getWhitelistAccessoryForAccessory(paymentAccessory);
        } catch (MposRuntimeException e) {
            listener.onOperationFailure(paymentAccessory, e.getError());
            return;
        }

        // Requests the server random that starts authentication with the accessory.
        ServerRandomService serverRandomService = new ServerRandomService(
                deviceInformation,
                new AccessoryServiceCallback<BackendDataStatusResponseDTO>() {
                    @Override
                    public void onFailure(BaseHttpClient httpClient, MposError error) {
                        listener.onOperationFailure(paymentAccessory, error);
                    }

                    @Override
                    public void onSuccess(BaseHttpClient httpClient, BackendDataStatusResponseDTO data) {
                        String serverRandomAsString = data.getData();
                        // A null or empty data string is reported as SERVER_INVALID_RESPONSE
                        // instead of being decoded into an empty byte array.
                        if (serverRandomAsString == null || serverRandomAsString.length() == 0) {
                            listener.onOperationFailure(paymentAccessory, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No server random found."));
                        } else {
                            // Base64 text decoded to raw bytes, for example "AQID" to the three
                            // bytes 1, 2, 3.
                            byte[] serverRandom = Helper.decodeBase64AsBytes(serverRandomAsString);
                            listener.onOperationSuccess(paymentAccessory, serverRandom);
                        }
                    }
                },
                provider.getProviderMode(),
                providerOptions,
                wlAccessory.getIdentifier());
        serverRandomService.prepareRequest();
    }
}
