/*
 * Declares the settings that steer a mock payment environment. Each enum lists the outcomes one
 * simulated step may take, and each getter and setter pair holds the current choice. Single-valued
 * properties pick one outcome, while EnumSet properties hold any combination of flags or component
 * types. resetToDefaults returns the settings to the implementation's defaults.
 */
package io.mpos.mock;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.util.EnumSet;

public interface MockConfiguration {

    /**
     * Optional capabilities are held as a set, so an empty set means none is supported.
     */
    public enum Feature {
        READ_LOYALTY_CARD,
    }

    public EnumSet<Feature> getSupportedFeatures();

    public void setSupportedFeatures(EnumSet<Feature> supportedFeatures);

    /**
     * Exactly one read-card outcome is active at a time, unlike the set-valued properties.
     */
    public enum ReadCardBehavior {
        CARD_SWIPED,
        ABORTED,
        FAILED,
        IS_BUSY
    }

    public ReadCardBehavior getReadCardBehaviour();

    public void setReadCardBehavior(ReadCardBehavior behavior);

    /**
     * Like the read-card and number-entry behaviors, this one includes an IS_BUSY outcome
     * alongside the user's possible key presses.
     */
    public enum AskForConfirmationInteractionComponentBehavior {
        OK_PRESSED,
        CANCEL_PRESSED,
        BACK_PRESSED,
        NUMERIC_PRESSED,
        IS_BUSY
    }

    public AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior();

    public void setAskForConfirmationInteractionComponentBehavior(AskForConfirmationInteractionComponentBehavior behavior);

    public enum AskForNumberInteractionComponentBehavior {
        SUCCESS,
        ABORT,
        IS_BUSY
    }

    public AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior();

    public void setAskForNumberInteractionComponentBehavior(AskForNumberInteractionComponentBehavior behavior);

    public enum TippingAccessoryComponentBehavior {
        ENTERED,
        NO_TIP,
        ERROR
    }

    public TippingAccessoryComponentBehavior getTippingAccessoryComponentBehavior();

    public void setTippingAccessoryComponentBehavior(TippingAccessoryComponentBehavior behavior);

    public enum PrinterAccessoryComponentBehavior {
        NORMAL,
        EMPTY_PAPER,
        COVER_OPEN
    }

    public PrinterAccessoryComponentBehavior getPrinterAccessoryComponentBehavior();

    public void setPrinterAccessoryComponentBehavior(PrinterAccessoryComponentBehavior behavior);

    /**
     * A plain enum rather than a set, so connected accessories are either included or excluded,
     * never both.
     */
    public enum WhitelistBehavior {
        INCLUDE_CONNECTED,
        EXCLUDE_CONNECTED,
    }

    public WhitelistBehavior getWhitelistBehavior();

    public void setWhitelistBehavior(WhitelistBehavior behavior);

    public enum AccessoryUpdateBehavior {
        NO_UPDATE,
        UPDATE_AVAILABLE_AND_REQUIRED,
        ERROR_DURING_CHECK_REQUIREMENTS,
        ERROR_DURING_UPDATE
    }

    public AccessoryUpdateBehavior getUpdateBehavior();

    public void setUpdateBehavior(AccessoryUpdateBehavior behavior);

    /**
     * A set, so several components can be flagged at once rather than a single one.
     */
    public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents();

    public void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> components);

    /**
     * Options are a set, so they combine with whichever single GatewayBehavior outcome is chosen.
     */
    public enum GatewayOptions {
        NONE, REQUIRE_IDENTIFICATION
    }

    public enum GatewayBehavior {
        APPROVE,
        DECLINE,
        ERROR_DURING_REGISTER,
        ERROR_DURING_LOOKUP,
        ERROR_DURING_EXECUTE,
        ERROR_DURING_FINALIZE_OR_VOID
    }

    public GatewayBehavior getGatewayBehavior();

    public void setGatewayBehavior(GatewayBehavior behavior);

    public EnumSet<GatewayOptions> getGatewayOptions();

    public void setGatewayOptions(EnumSet<GatewayOptions> gatewayOptions);

    /**
     * Provisioning has its own outcome property, separate from GatewayBehavior, so the two are
     * configured independently.
     */
    public enum GatewayProvisioningBehavior {
        SUCCESS,
        ERROR
    }

    public GatewayProvisioningBehavior getGatewayProvisioningBehavior();

    public void setGatewayProvisioningBehavior(GatewayProvisioningBehavior behavior);

    public EnumSet<AccessoryComponentType> getSupportedAccessoryComponentTypes();

    public void setSupportedAccessoryComponentTypes(EnumSet<AccessoryComponentType> types);

    /**
     * Exactly one card-entry source is chosen; PaymentAccessoryOptions then adds PIN and signature
     * flags on top of it.
     */
    public enum PaymentAccessorySource {
        ICC,
        ICC_WITH_MULTIPLE_APPS,
        MAGSTRIPE
    }

    public PaymentAccessorySource getPaymentAccessorySource();

    public void setPaymentAccessorySource(PaymentAccessorySource source);

    /**
     * Several of these flags can be set together. NONE is an ordinary constant, so an empty set
     * and a set holding NONE are different values.
     */
    public enum PaymentAccessoryOptions {
        NONE,
        PIN_ASK_OK,
        PIN_WRONG,
        PIN_RETRY,
        PIN_LAST_TRY,
        ASK_SIGNATURE,
    }

    public EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions();

    public void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> options);

    public enum PaymentAccessoryBehavior {
        APPROVE,
        DECLINE_OFFLINE,
        DECLINE_ONLINE,
        ABORT,
        ERROR
    }

    public PaymentAccessoryBehavior getPaymentAccessoryBehavior();

    public void setPaymentAccessoryBehavior(PaymentAccessoryBehavior behavior);

    public PaymentDetailsScheme getPaymentDetailsScheme();

    public void setPaymentDetailsScheme(PaymentDetailsScheme scheme);

    /**
     * Two delay lengths held as longs, with a short and a long variant; their unit is defined by
     * the code that reads them.
     */
    public long getDelayShort();

    public void setDelayShort(long delayShort);

    public long getDelayLong();

    public void setDelayLong(long delayLong);

    /**
     * Restores the implementation's default settings; until it is called, values set earlier stay
     * in effect.
     */
    public void resetToDefaults();

}
