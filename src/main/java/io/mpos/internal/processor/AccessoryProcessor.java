/*
 * Each public operation is a chain of methods with the same signature, where each link only
 * forwards to the next. Every chain ends in a method that throws UnsupportedOperationException
 * with its own name as the message, unless a subclass overrides it. Provisioning and the three
 * authentication steps use two links; whitelist, firmware, software, configuration, keys and the
 * update report use three. Configuration is the one chain that changes shape: requestConfiguration
 * adapts an AccessoryListListener result into the configuration listener through an unchecked
 * cast. Overriding a later link also serves calls made through the earlier names.
 */
package io.mpos.internal.processor;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessory.update.UpdateStates;
import io.mpos.internal.processor.listeners.AccessoryConfigurationListener;
import io.mpos.internal.processor.listeners.AccessoryKeysListener;
import io.mpos.internal.processor.listeners.AccessoryListListener;
import io.mpos.processor.listeners.AccessoryProvisionListener2;
import io.mpos.processor.listeners.AccessoryRequirementsListener;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the accessory processors (whitelist, provisioning, update requirements, keys and
 * authentication). Workflows call the first name of each operation; the live processor implements
 * the second and the mock the third, so each name hands over to the next one.
 */
public abstract class AccessoryProcessor {

    /**
     * Protected so subclasses can reach the provider; it is set once in the constructor.
     */
    protected final Provider provider;

    public AccessoryProcessor(Provider provider) {
        this.provider = provider;
    }

    public void provisionAccessory(PaymentAccessory accessory, AccessoryProvisionListener2 listener) {
        provision(accessory, listener);
    }

    /**
     * Last link of provisioning. A subclass must override this or provisionAccessory; otherwise
     * every provisioning call throws.
     */
    public void provision(PaymentAccessory accessory, AccessoryProvisionListener2 listener) {
        throw new UnsupportedOperationException("provision");
    }

    public void loadWhitelist(GenericOperationSuccessFailureListener<AccessoryProcessor, Set<WhitelistAccessory>> listener) {
        lookupWhitelistedAccessories(listener);
    }

    /**
     * Middle link. Overriding it serves loadWhitelist as well, and fetchWhitelist is then no
     * longer reached.
     */
    public void lookupWhitelistedAccessories(GenericOperationSuccessFailureListener<AccessoryProcessor, Set<WhitelistAccessory>> listener) {
        fetchWhitelist(listener);
    }

    public void fetchWhitelist(GenericOperationSuccessFailureListener<AccessoryProcessor, Set<WhitelistAccessory>> listener) {
        // The exception message is the method's own name, which tells which link was left without
        // an override.
        throw new UnsupportedOperationException("fetchWhitelist");
    }

    public void requestFirmwareRequirements(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener) {
        requestFirmware(accessory, listener);
    }

    /**
     * The firmware chain uses the generic listener, which delivers a list of requirements with the
     * accessory as the source.
     */
    public void requestFirmware(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener) {
        lookupWhitelistRequirements(accessory, listener);
    }

    public void lookupWhitelistRequirements(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener) {
        throw new UnsupportedOperationException("lookupWhitelistRequirements");
    }

    public void requestSoftwareRequirements(PaymentAccessory accessory, AccessoryRequirementsListener listener) {
        requestSoftware(accessory, listener);
    }

    /**
     * Unlike firmware, the software chain reports through AccessoryRequirementsListener.
     */
    public void requestSoftware(PaymentAccessory accessory, AccessoryRequirementsListener listener) {
        fetchRequirements(accessory, listener);
    }

    public void fetchRequirements(PaymentAccessory accessory, AccessoryRequirementsListener listener) {
        throw new UnsupportedOperationException("fetchRequirements");
    }

    public void requestConfigurationRequirements(PaymentAccessory accessory, AccessoryConfigurationListener listener) {
        requestConfiguration(accessory, listener);
    }

    /**
     * The mock answers the configuration list through fetchAccessoryList.
     */
    @SuppressWarnings("unchecked")
    public void requestConfiguration(PaymentAccessory accessory, final AccessoryConfigurationListener listener) {
        // The list arrives as ArrayList<Object>. The double cast through List<?> relabels it as
        // requirements without checking any element, so an element of another type only fails
        // later, where it is read as a requirement.
        fetchAccessoryList(accessory, new AccessoryListListener() {
            @Override
            public void success(PaymentAccessory accessory, ArrayList<Object> list) {
                // The accessory passed on is the one the list listener reports; this parameter
                // shadows the method's own accessory.
                listener.success(accessory, (List<WhitelistAccessoryRequirement>) (List<?>) list);
            }
        });
    }

    /**
     * Last link of configuration. Without an override of this link or an earlier one,
     * configuration calls throw.
     */
    public void fetchAccessoryList(PaymentAccessory accessory, AccessoryListListener listener) {
        throw new UnsupportedOperationException("fetchAccessoryList");
    }

    public void requestAccessoryKeys(Map<String, Object> options, PaymentAccessory accessory, AccessoryKeysListener listener) {
        requestKeys(options, accessory, listener);
    }

    /**
     * The options map is passed on to the next link without being read here.
     */
    public void requestKeys(Map<String, Object> options, PaymentAccessory accessory, AccessoryKeysListener listener) {
        fetchAccessoryKeys(options, accessory, listener);
    }

    public void fetchAccessoryKeys(Map<String, Object> options, PaymentAccessory accessory, AccessoryKeysListener listener) {
        throw new UnsupportedOperationException("fetchAccessoryKeys");
    }

    /**
     * The listener's source and result are both Void, so success only signals that the report
     * finished.
     */
    public void registerAccessoryUpdate(AbstractPaymentAccessory accessory, UpdateStates states, GenericOperationSuccessFailureListener<Void, Void> listener) {
        notifyAccessoryWasUpdated(accessory, states, listener);
    }

    public void notifyAccessoryWasUpdated(AbstractPaymentAccessory accessory, UpdateStates states, GenericOperationSuccessFailureListener<Void, Void> listener) {
        reportUpdateState(accessory, states, listener);
    }

    /**
     * Last link of the update report. Without an override, registerAccessoryUpdate throws.
     */
    public void reportUpdateState(AbstractPaymentAccessory accessory, UpdateStates states, GenericOperationSuccessFailureListener<Void, Void> listener) {
        throw new UnsupportedOperationException("reportUpdateState");
    }

    /**
     * First step of the accessory authentication: fetches the server's data for the accessory.
     */
    public void startAuthentication(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        // The accessory's security module receives the returned bytes next, as
        // AuthenticationWorkflow shows.
        fetchAuthenticationData(accessory, listener);
    }

    public void fetchAuthenticationData(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        throw new UnsupportedOperationException("fetchAuthenticationData");
    }

    /**
     * Second step: answers the accessory's challenge.
     */
    public void continueAuthentication(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        // The bytes returned here are what the accessory's completeAuthenticationChallenge
        // receives.
        answerChallenge(accessory, challenge, listener);
    }

    public void answerChallenge(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        throw new UnsupportedOperationException("answerChallenge");
    }

    /**
     * Last step: confirms the accessory's answer with the server.
     */
    public void completeAuthentication(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> listener) {
        // The challenge here is the accessory's result from completeAuthenticationChallenge;
        // success carries no value.
        authenticate(accessory, challenge, listener);
    }

    /**
     * Last link of the authentication chain; without an override, authentication cannot finish and
     * throws here.
     */
    public void authenticate(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> listener) {
        throw new UnsupportedOperationException("authenticate");
    }
}
