/*
 * Stands in for the accessory backend by answering each listener with canned results instead of
 * contacting a server. Only provision runs on a background task: it sleeps for the configured
 * short delay and then branches on the mock configuration's gateway provisioning behavior. Every
 * other method calls its listener at once on the caller's thread. Provision and fetchWhitelist
 * both store a newly built processing options container in the provider's resource handler before
 * they report the whitelist. Provision also registers the accessory with the whitelist factory
 * before asking that factory for the whitelist.
 */
package io.mpos.mockprovider;

import bolts.Task;

import io.mpos.internal.processor.AccessoryProcessor;
import io.mpos.accessory.update.UpdateStates;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.mock.provider.FeatureSetFactory;
import io.mpos.mock.provider.WhitelistFactory;
import io.mpos.internal.processor.listeners.AccessoryKeysListener;
import io.mpos.internal.processor.listeners.AccessoryListListener;
import io.mpos.processor.listeners.AccessoryProvisionListener2;
import io.mpos.processor.listeners.AccessoryRequirementsListener;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class MockAccessoryProvider extends AccessoryProcessor {

    /**
     * Turns the configured whitelist behavior into the reported set of whitelisted accessories;
     * provision hands connected accessories to it before building that set.
     */
    private WhitelistFactory whitelistFactory;

    /**
     * Yields a processing options container on each call, which provision and fetchWhitelist store
     * in the provider's resource handler.
     */
    private FeatureSetFactory processingOptionsFactory;

    /**
     * Both factories are created once here and shared by every later call on this instance.
     */
    public MockAccessoryProvider(Provider provider) {
        super(provider);
        this.whitelistFactory = new WhitelistFactory(provider);
        this.processingOptionsFactory = new FeatureSetFactory();
    }

    /**
     * The listener is called from the background task's thread, not the caller's. If the sleep is
     * interrupted, the exception ends the task and neither success nor failure is called.
     */
    @Override
    public void provision(final PaymentAccessory accessory, final AccessoryProvisionListener2 listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The cast needs the current configuration to be a DefaultMockConfiguration; any
                // other implementation throws inside the task, and the listener then hears
                // nothing.
                DefaultMockConfiguration configuration = (DefaultMockConfiguration) DefaultMockConfiguration.getCurrent();
                Thread.sleep(configuration.getDelayShort());
                // Any provisioning behavior other than SUCCESS is reported as
                // ACCESSORY_NOT_WHITELISTED.
                if (configuration.getGatewayProvisioningBehavior() == MockConfiguration.GatewayProvisioningBehavior.SUCCESS) {
                    whitelistFactory.addConnectedAccessory(accessory);
                    // The options container is stored before success is called, so the listener
                    // already sees the new options when it runs.
                    ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createFeatureSet();

                    ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(processingOptionsContainer);
                    listener.success(accessory, whitelistFactory.whitelistAccessories(configuration.getWhitelistBehavior()));
                } else {
                    listener.failure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
                }
                return null;
            }
        });
    }

    /**
     * Answers synchronously with an empty list for any accessory.
     */
    @Override
    public void fetchAccessoryList(PaymentAccessory accessory, AccessoryListListener listener) {
        listener.success(accessory, new ArrayList<>());
    }

    /**
     * Reports no requirements: an empty list, synchronously.
     */
    @Override
    public void fetchRequirements(PaymentAccessory accessory, AccessoryRequirementsListener listener) {
        listener.success(accessory, new ArrayList<>());
    }

    /**
     * Returns the bytes of a fixed literal whatever the challenge is; getBytes uses the platform
     * default charset.
     */
    @Override
    public void answerChallenge(PaymentAccessory accessory, AuthenticationChallenge authenticationChallenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        listener.onOperationSuccess(accessory, "foo".getBytes());
    }

    /**
     * Always succeeds with an empty requirement list.
     */
    @Override
    public void lookupWhitelistRequirements(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener) {
        listener.onOperationSuccess(accessory, new ArrayList<WhitelistAccessoryRequirement>());
    }

    /**
     * Reads the whitelist behavior from the current configuration on each call, so a configuration
     * change shows up in the next fetch.
     */
    @Override
    public void fetchWhitelist(GenericOperationSuccessFailureListener<AccessoryProcessor, Set<WhitelistAccessory>> listener) {
        ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createFeatureSet();
        ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(processingOptionsContainer);
        listener.onOperationSuccess(this, whitelistFactory.whitelistAccessories(DefaultMockConfiguration.getCurrent().getWhitelistBehavior()));
    }

    /**
     * The update state is not looked at; success is reported with null for both values.
     */
    @Override
    public void reportUpdateState(AbstractPaymentAccessory accessory, UpdateStates state, GenericOperationSuccessFailureListener<Void, Void> listener) {
        listener.onOperationSuccess(null, null);
    }

    /**
     * The map is not read; the listener gets a newly constructed AccessoryKeys.
     */
    @Override
    public void fetchAccessoryKeys(Map<String, Object> map, PaymentAccessory accessory, AccessoryKeysListener listener) {
        listener.success(accessory, new AccessoryKeys());
    }

    /**
     * Authentication always succeeds with a null result, whatever the challenge.
     */
    @Override
    public void authenticate(PaymentAccessory accessory, AuthenticationChallenge authenticationChallenge, GenericOperationSuccessFailureListener<Accessory, Void> listener) {
        listener.onOperationSuccess(accessory, null);
    }

    /**
     * Hands back the bytes decoded from a fixed Base64 constant, the same for every accessory.
     */
    @Override
    public void fetchAuthenticationData(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        listener.onOperationSuccess(accessory, Helper.decodeBase64AsBytes("YW55IGNhcm5hbCBwbGVhc3=="));
    }
}
