/*
 * Simulates a payment card terminal without hardware. The constructor fills the inherited state of
 * AbstractPaymentAccessory with fixed battery, feature, detail and encryption values, and installs
 * mock modules that each receive this accessory. Connection calls go to the given
 * CommunicationModule, which gets this object as its CommunicationDelegate, so incoming data and
 * state changes come back here and are only logged. Update checks, display gating and component
 * creation use the configuration captured in the constructor. getEncryptionDetails instead reads
 * the current DefaultMockConfiguration on every call.
 */
package io.mpos.mock.accessory;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.errors.MposError;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.mock.accessory.components.MockCardComponent;
import io.mpos.mock.accessory.components.MockInteractionComponent;
import io.mpos.mock.accessory.components.MockPrinterComponent;
import io.mpos.mock.accessory.components.MockTippingComponent;
import io.mpos.mock.accessory.modules.MockCardProcessingModule;
import io.mpos.internal.mock.modules.MockDisplayModule;
import io.mpos.mock.accessory.modules.MockInteractionModule;
import io.mpos.internal.mock.modules.MockLogModule;
import io.mpos.internal.mock.modules.MockSecurityModule;
import io.mpos.internal.mock.modules.MockStatusModule;
import io.mpos.internal.mock.modules.MockSystemModule;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.specs.helper.ByteHelper;

import java.util.EnumSet;

public class MockPaymentAccessory extends AbstractPaymentAccessory implements CommunicationDelegate {

    /**
     * Configuration captured at construction; the display, update-check and component methods read
     * this instance. The display methods cast it to DefaultMockConfiguration, which requires
     * getCurrent() to have returned that type.
     */
    private MockConfiguration configuration;

    public MockPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule);

        // Fixed battery values reported by the mock: charging, at level 75.
        mAccessoryBatteryState = AccessoryBatteryState.CHARGING;
        mBatteryLevel = 75;
        // Each module receives this accessory as its owner; the module fields are inherited from
        // AbstractPaymentAccessory.
        mCardProcessingModule = new MockCardProcessingModule(this);
        mDisplayModule = new MockDisplayModule(this);
        mInteractionModule = new MockInteractionModule(this);
        mLogModule = new MockLogModule(this);
        mSecurityModule = new MockSecurityModule(this);
        mStatusModule = new MockStatusModule(this);
        mSystemModule = new MockSystemModule(this);

        mAccessoryType = AccessoryType.MOCK;
        mAccessoryFamily = AccessoryFamily.MOCK;
        // Serial, OS and software strings are fixed; the last argument reports the name of
        // AccessoryType.MIURA_SHUTTLE as the model, while the type and family above stay MOCK.
        mAccessoryDetails = new DefaultAccessoryDetails("999999999", "mock-os", "mock-sw", AccessoryType.MIURA_SHUTTLE.name());
        // Ten features are advertised: magstripe, chip, EMV kernel, both encryption kinds, keypad,
        // display, online transactions, offline PIN and refund.
        mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.MAGNETIC_STRIPE,
                PaymentAccessoryFeatures.ICC, PaymentAccessoryFeatures.EMV_KERNEL, PaymentAccessoryFeatures.SRED_ENCRYPTION,
                PaymentAccessoryFeatures.PIN_ENCRYPTION, PaymentAccessoryFeatures.KEYPAD, PaymentAccessoryFeatures.DISPLAY,
                PaymentAccessoryFeatures.ONLINE_TRANSACTIONS, PaymentAccessoryFeatures.OFFLINE_PIN, PaymentAccessoryFeatures.REFUND);
        // Only the MAGSTRIPE source starts with no card present; any other configured source
        // starts with mCardPresent set to true.
        if (DefaultMockConfiguration.getCurrent().getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.MAGSTRIPE) {
            mCardPresent = false;
        } else {
            mCardPresent = true;
        }
        // All three encryption states start READY; getEncryptionDetails below builds its own
        // result from the configuration rather than returning this field.
        mEncryptionDetails = new EncryptionDetails(EncryptionDetailsState.READY, EncryptionDetailsState.READY, EncryptionDetailsState.READY);
        configuration = DefaultMockConfiguration.getCurrent();
    }

    @Override
    protected void handleQueuedData() {
        // nothing happens
    }

    @Override
    public void onIncomingData(byte[] data) {
        // Incoming bytes are only logged as hex; nothing is parsed, answered or queued.
        Log.t("MockPaymentAccessory", "Got incoming data: " + ByteHelper.toHexString(data));
    }

    @Override
    public void connectionStateChanged(AccessoryConnectionState state) {
        Log.t("MockPaymentAccessory", "Connection state changed: " + state);

    }

    @Override
    public void modulesShouldAbort() {
        // not supported by the mock
    }


    @Override
    public void connect(SuccessFailureListener listener) {
        // This object is passed as the delegate, so the module's callbacks arrive in
        // onIncomingData and connectionStateChanged, while the listener receives the connect
        // result.
        mCommunicationModule.connect(this, listener);
    }

    @Override
    public void disconnect(SuccessFailureListener listener) {
        mCommunicationModule.disconnect(listener);
    }

    /**
     * Delegates to the display module only when isConfigured() returns false; when it returns true
     * the method ends without calling the listener at all. The module's listener, which also
     * receives the accessory, is adapted to the action listener, which takes no accessory.
     */
    @Override
    public void displayIdleScreen(final PaymentAccessoryDisplayActionListener listener) {
        if (!((DefaultMockConfiguration) configuration).isConfigured()) {
            mDisplayModule.displayIdleScreen(new DisplayIdleScreenListener() {
                @Override
                public void success(Accessory accessory) {
                    listener.success();
                }

                @Override
                public void failure(Accessory accessory, MposError error) {
                    listener.failure(error);
                }
            });
        }
    }

    /**
     * Same gate as displayIdleScreen: the text is forwarded only while isConfigured() is false.
     * The module's result, including the accessory and the text array, is passed straight through
     * to the caller's listener.
     */
    @Override
    public void displayText(final GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] displayText) {
        if (!((DefaultMockConfiguration) configuration).isConfigured()) {
            mDisplayModule.displayText(displayText, new GenericOperationSuccessFailureListener<Accessory, String[]>() {
                @Override
                public void onOperationSuccess(Accessory object, String[] param) {
                    listener.onOperationSuccess(object, param);
                }

                @Override
                public void onOperationFailure(Accessory object, MposError error) {
                    listener.onOperationFailure(object, error);
                }
            });
        }
    }

    /**
     * Each of the three update checks ignores the whitelist entry. Each returns true only when the
     * behavior is UPDATE_AVAILABLE_AND_REQUIRED and the requirement set contains its own
     * component. For example, that behavior with the set {FIRMWARE} makes only
     * firmwareUpdateRequired return true.
     */
    @Override
    public boolean configurationUpdateRequired(WhitelistAccessory whitelistAccessory) {
        return configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED ?
                configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.CONFIGURATION) : false;
    }

    @Override
    public boolean firmwareUpdateRequired(WhitelistAccessory whitelistAccessory) {
        // Same rule as configurationUpdateRequired, tested against FIRMWARE.
        return configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED ?
                configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.FIRMWARE) : false;
    }

    @Override
    public boolean softwareUpdateRequired(WhitelistAccessory whitelistAccessory) {
        // Same rule, tested against SOFTWARE.
        return configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED ?
                configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.SOFTWARE) : false;
    }

    /**
     * Returns null when the configuration does not list the requested type, and also for a listed
     * type that has no case below. A new instance is created on every call, so printer listeners
     * or a pending card read are not shared between two lookups.
     */
    @Override
    public AccessoryComponent getAccessoryComponent(AccessoryComponentType type) {
        AccessoryComponent result = null;
        if (configuration.getSupportedAccessoryComponentTypes().contains(type)) {
            switch (type) {
                case TIPPING:
                    result = new MockTippingComponent();
                    break;
                case PRINTER:
                    result = new MockPrinterComponent();
                    break;
                case INTERACTION:
                    result = new MockInteractionComponent();
                    break;
                case CARD:
                    result = new MockCardComponent();
                    break;
            }
        }
        return result;
    }

    @Override
    public EncryptionDetails getEncryptionDetails() {
        // Reads the current configuration on each call, not the field captured in the constructor.
        MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
        // With UPDATE_AVAILABLE_AND_REQUIRED and SECURITY in the requirement set, all three states
        // are NOT_INITIALIZED. In every other case all three are NOT_AVAILABLE, so the READY
        // values from the constructor are never returned here.
        return (configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED && configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.SECURITY)) ?
                new EncryptionDetails(EncryptionDetailsState.NOT_INITIALIZED, EncryptionDetailsState.NOT_INITIALIZED, EncryptionDetailsState.NOT_INITIALIZED) :
                new EncryptionDetails(EncryptionDetailsState.NOT_AVAILABLE, EncryptionDetailsState.NOT_AVAILABLE, EncryptionDetailsState.NOT_AVAILABLE);
    }
}
