/*
 * Holds the switchable behaviour that the mock payment stack reads. It covers the payment
 * accessory, the gateway, accessory updates, interaction components, card reading, supported
 * component types and features, the card scheme, and two delays. Two static instances exist:
 * getCurrent hands out the live one, and getDefault hands out the baseline that applyAmount copies
 * from when an amount has no special meaning. applyAmount maps special test amounts to scenario
 * methods; each first calls applyBaseBehavior and then overrides one or two fields. Setters change
 * single fields, and resetToDefaults restores most fields together with the delays.
 */
package io.mpos.mock.defaults;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Getters return the stored objects themselves, including the EnumSet fields, so a caller that
 * mutates a returned set changes this configuration directly.
 */
public class DefaultMockConfiguration implements MockConfiguration {

    /**
     * applyAmount does not check this amount, so 12.34 falls through to the branch that copies
     * defaultInstance.
     */
    public static final BigDecimal AMOUNT_12_34 = new BigDecimal("12.34");

    // These amounts are special test amounts. They select specific behaviour of the mock configuration

    /**
     * This amount results in an approved payment
     */
    public static final BigDecimal AMOUNT_106 = new BigDecimal("106");
    /**
     * This amount simulates an accepted PIN without PIN Entry
     */
    public static final BigDecimal AMOUNT_107_1 = new BigDecimal("107.1");
    /**
     * This amount simulates a payment that asks for a signature
     */
    public static final BigDecimal AMOUNT_108_2 = new BigDecimal("108.2");
    /**
     * This amount simulates a declined payment before a transaction is sent to the gateway
     */
    public static final BigDecimal AMOUNT_109_3 = new BigDecimal("109.3");
    /**
     * This amount simulates a declined payment after a transaction is sent to the gateway
     */
    public static final BigDecimal AMOUNT_110_4 = new BigDecimal("110.4");
    /**
     * This amount simulates an aborted payment
     */
    public static final BigDecimal AMOUNT_111_5 = new BigDecimal("111.5");
    /**
     * This amount simulates an aborted payment where the PIN is accepted without PIN Entry
     */
    public static final BigDecimal AMOUNT_112_6 = new BigDecimal("112.6");
    /**
     * This amount simulates an ICC with multiple applications
     */
    public static final BigDecimal AMOUNT_113_73 = new BigDecimal("113.73");
    /**
     * This amount simulates a declined payment in the gateway after card information has been gathered.
     */
    public static final BigDecimal AMOUNT_114_99 = new BigDecimal("114.99");
    /**
     * This amount will cause the gateway to produce an error when finalizing or voiding a transaction.
     */
    public static final BigDecimal AMOUNT_115_0 = new BigDecimal("115.0");
    /**
     * Use this amount to use Mastercard with identification requirement
     */
    public static final BigDecimal AMOUNT_116_55 = new BigDecimal("116.55");

    /**
     * This is declared before currentInstance. currentInstance is a separate object, so it does
     * not depend on this field's position.
     */
    private static DefaultMockConfiguration defaultInstance = new DefaultMockConfiguration();

    /**
     * Returns the shared mutable instance; MockAccessoryCommunicationModule reads its short delay
     * from here, so setters called on it affect every later connect and disconnect.
     */
    public static MockConfiguration getCurrent() {
        return currentInstance;
    }

    /**
     * The fallback branch of applyAmount copies from this object, so changing it through its
     * setters changes what unmatched amounts restore.
     */
    public static MockConfiguration getDefault() {
        return defaultInstance;
    }

    /**
     * This is a separate object from defaultInstance, so changing the current configuration
     * does not change what getDefault returns.
     */
    private static DefaultMockConfiguration currentInstance = new DefaultMockConfiguration();

    /**
     * These starting values match what applyBaseBehavior and resetToDefaults assign, except for
     * mUpdateRequirementComponents.
     */
    private PaymentAccessoryBehavior mPaymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
    private EnumSet<PaymentAccessoryOptions> mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
    private PaymentAccessorySource mPaymentAccessorySource = PaymentAccessorySource.ICC;
    private GatewayBehavior mGatewayBehavior = GatewayBehavior.APPROVE;
    private GatewayProvisioningBehavior mGatewayProvisioningBehavior = GatewayProvisioningBehavior.SUCCESS;
    private EnumSet<GatewayOptions> mGatewayOptions = EnumSet.of(GatewayOptions.NONE);

    private AccessoryUpdateBehavior mAccessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
    /**
     * Starts as null. applyBaseBehavior sets it to an empty set and resetToDefaults leaves it
     * alone, so a fresh instance reports null until a scenario method or
     * setUpdateRequirementComponents assigns it.
     */
    private EnumSet<AccessoryUpdateRequirementComponent> mUpdateRequirementComponents;
    private WhitelistBehavior mWhitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;

    private PrinterAccessoryComponentBehavior mPrinterAccessoryComponentBehaviour = PrinterAccessoryComponentBehavior.NORMAL;
    private TippingAccessoryComponentBehavior mTippingAccessoryComponentBehaviour = TippingAccessoryComponentBehavior.ENTERED;
    private AskForConfirmationInteractionComponentBehavior mAskForConfirmationInteractionComponentBehaviour = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
    private AskForNumberInteractionComponentBehavior mAskForNumberInteractionComponentBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
    private ReadCardBehavior mReadCardBehaviour = ReadCardBehavior.CARD_SWIPED;
    /**
     * By default every accessory component type and every Feature counts as supported.
     */
    private EnumSet<AccessoryComponentType> mSupportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
    private EnumSet<Feature> mSupportedFeatures = EnumSet.allOf(Feature.class);

    private PaymentDetailsScheme mPaymentDetailsScheme = PaymentDetailsScheme.VISA;

    /**
     * The short delay of the mock, in milliseconds
     */
    private long delayShort = 500;
    /**
     * The long delay of the mock, in milliseconds
     */
    private long delayLong = 700;


    /**
     * Assigns references, so both objects share the same EnumSet instances afterwards, and a
     * change to one set shows in the other. Gateway provisioning behaviour, both delays and the
     * configured flag keep their current values.
     */
    void copyFrom(DefaultMockConfiguration other) {
        this.mPaymentAccessoryBehavior = other.mPaymentAccessoryBehavior;
        this.mPaymentAccessoryOptions = other.mPaymentAccessoryOptions;
        this.mPaymentAccessorySource = other.mPaymentAccessorySource;
        this.mPaymentDetailsScheme = other.mPaymentDetailsScheme;
        this.mGatewayBehavior = other.mGatewayBehavior;
        this.mGatewayOptions = other.mGatewayOptions;
        this.mAccessoryUpdateBehavior = other.mAccessoryUpdateBehavior;
        this.mUpdateRequirementComponents = other.mUpdateRequirementComponents;
        this.mTippingAccessoryComponentBehaviour = other.mTippingAccessoryComponentBehaviour;
        this.mPrinterAccessoryComponentBehaviour = other.mPrinterAccessoryComponentBehaviour;
        this.mAskForConfirmationInteractionComponentBehaviour = other.mAskForConfirmationInteractionComponentBehaviour;
        this.mAskForNumberInteractionComponentBehavior = other.mAskForNumberInteractionComponentBehavior;
        this.mReadCardBehaviour = other.mReadCardBehaviour;
        this.mSupportedAccessoryComponentTypes = other.mSupportedAccessoryComponentTypes;
        this.mWhitelistBehavior = other.mWhitelistBehavior;
        // Supported features are rebuilt as every Feature instead of being taken from other.
        this.mSupportedFeatures = EnumSet.allOf(Feature.class);
    }

    /**
     * Matches with compareTo, which ignores scale: 107.10 selects the same scenario as 107.1, and
     * 115 matches AMOUNT_115_0. Only the first matching branch runs, so each amount selects at
     * most one scenario.
     */
    public void applyAmount(BigDecimal amount) {
        // A null amount changes nothing, so whatever scenario or setter values were last applied
        // stay in effect.
        if (amount != null) {
            // compareTo is used because equals also compares scale, so new
            // BigDecimal("106.00").equals(AMOUNT_106) is false while compareTo returns 0.
            if (amount.compareTo(DefaultMockConfiguration.AMOUNT_106) == 0) {
                applyBaseBehavior();
            } else if (amount.compareTo(DefaultMockConfiguration.AMOUNT_107_1) == 0) {
                applyPinAskOk();
            } else if (amount.compareTo(DefaultMockConfiguration.AMOUNT_108_2) == 0) {
                applyAskSignature();
            } else if (amount.compareTo(DefaultMockConfiguration.AMOUNT_109_3) == 0) {
                applyDeclineOffline();
            } else if (amount.compareTo(DefaultMockConfiguration.AMOUNT_110_4) == 0) {
                applyDeclineOnline();
            } else if (amount.compareTo(DefaultMockConfiguration.AMOUNT_111_5) == 0) {
                applyAbort();
            } else if (amount.compareTo(DefaultMockConfiguration.AMOUNT_112_6) == 0) {
                applyAbortWithPinAskOk();
            } else if (amount.compareTo(DefaultMockConfiguration.AMOUNT_113_73) == 0) {
                applyIccMultipleApps();
            } else if (amount.compareTo(DefaultMockConfiguration.AMOUNT_114_99) == 0) {
                applyGatewayDecline();
            } else if (amount.compareTo(DefaultMockConfiguration.AMOUNT_115_0) == 0) {
                applyGatewayErrorDuringFinalize();
            } else if (amount.compareTo(DefaultMockConfiguration.AMOUNT_116_55) == 0) {
                applyMastercardIdentification();
            } else {
                // Any other amount, for example 12.34 or 200, restores the fields copyFrom handles
                // from the default instance instead of keeping the previous scenario.
                copyFrom(DefaultMockConfiguration.defaultInstance);
            }
        }
    }

    /**
     * Every scenario method calls this first, so a scenario never inherits overrides from the one
     * before it. It leaves gateway provisioning behaviour, the delays and the configured flag
     * untouched.
     */
    void applyBaseBehavior() {
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        mPaymentAccessorySource = PaymentAccessorySource.ICC;
        mPaymentDetailsScheme = PaymentDetailsScheme.VISA;
        mGatewayBehavior = GatewayBehavior.APPROVE;
        mGatewayOptions = EnumSet.of(GatewayOptions.NONE);
        mAccessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        // An empty set here, unlike the null the field starts with.
        mUpdateRequirementComponents = EnumSet.noneOf(AccessoryUpdateRequirementComponent.class);
        mTippingAccessoryComponentBehaviour = TippingAccessoryComponentBehavior.ENTERED;
        mPrinterAccessoryComponentBehaviour = PrinterAccessoryComponentBehavior.NORMAL;
        mAskForConfirmationInteractionComponentBehaviour = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
        mAskForNumberInteractionComponentBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
        mReadCardBehaviour = ReadCardBehavior.CARD_SWIPED;
        mSupportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
        mWhitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;
        mSupportedFeatures = EnumSet.allOf(Feature.class);
    }

    /**
     * The options set is replaced, not added to, so PIN_ASK_OK takes the place of NONE rather than
     * joining it.
     */
    void applyPinAskOk() {
        applyBaseBehavior();
        mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
    }

    /**
     * As with PIN_ASK_OK, ASK_SIGNATURE replaces the whole options set.
     */
    void applyAskSignature() {
        applyBaseBehavior();
        mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.ASK_SIGNATURE);
    }

    /**
     * Differs from the base only in the payment accessory behaviour; gateway behaviour stays
     * APPROVE.
     */
    void applyDeclineOffline() {
        applyBaseBehavior();
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_OFFLINE;
    }

    /**
     * Same shape as applyDeclineOffline, with only the accessory behaviour value changed.
     */
    void applyDeclineOnline() {
        applyBaseBehavior();
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_ONLINE;
    }

    @Override
    public AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior() {
        return mAskForConfirmationInteractionComponentBehaviour;
    }

    @Override
    public AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior() {
        return mAskForNumberInteractionComponentBehavior;
    }

    @Override
    public long getDelayLong() {
        return delayLong;
    }

    @Override
    public long getDelayShort() {
        return delayShort;
    }

    @Override
    public GatewayBehavior getGatewayBehavior() {
        return mGatewayBehavior;
    }

    @Override
    public EnumSet<GatewayOptions> getGatewayOptions() {
        // Can hold a caller's own set after setGatewayOptions, since that setter stores the given
        // set without copying.
        return mGatewayOptions;
    }

    @Override
    public GatewayProvisioningBehavior getGatewayProvisioningBehavior() {
        return mGatewayProvisioningBehavior;
    }

    @Override
    public PaymentAccessoryBehavior getPaymentAccessoryBehavior() {
        return mPaymentAccessoryBehavior;
    }

    @Override
    public EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions() {
        return mPaymentAccessoryOptions;
    }

    @Override
    public PaymentAccessorySource getPaymentAccessorySource() {
        return mPaymentAccessorySource;
    }

    @Override
    public PaymentDetailsScheme getPaymentDetailsScheme() {
        return mPaymentDetailsScheme;
    }

    @Override
    public ReadCardBehavior getReadCardBehaviour() {
        return mReadCardBehaviour;
    }

    @Override
    public EnumSet<AccessoryComponentType> getSupportedAccessoryComponentTypes() {
        return mSupportedAccessoryComponentTypes;
    }

    @Override
    public EnumSet<Feature> getSupportedFeatures() {
        return mSupportedFeatures;
    }

    @Override
    public TippingAccessoryComponentBehavior getTippingAccessoryComponentBehavior() {
        return mTippingAccessoryComponentBehaviour;
    }

    @Override
    public PrinterAccessoryComponentBehavior getPrinterAccessoryComponentBehavior() {
        return mPrinterAccessoryComponentBehaviour;
    }

    @Override
    public AccessoryUpdateBehavior getUpdateBehavior() {
        return mAccessoryUpdateBehavior;
    }

    @Override
    public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents() {
        // May return null on an instance no scenario or setter has touched, as the field has no
        // initial value.
        return mUpdateRequirementComponents;
    }

    @Override
    public WhitelistBehavior getWhitelistBehavior() {
        return mWhitelistBehavior;
    }

    /**
     * Keeps the base options set of NONE; compare applyAbortWithPinAskOk, which also sets
     * PIN_ASK_OK.
     */
    void applyAbort() {
        applyBaseBehavior();
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
    }

    /**
     * Combines two overrides on top of the base: the options set becomes PIN_ASK_OK, and the
     * accessory behaviour becomes ABORT.
     */
    void applyAbortWithPinAskOk() {
        applyBaseBehavior();
        mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
    }

    /**
     * Only the card source changes; the scheme stays VISA and the gateway approves.
     */
    void applyIccMultipleApps() {
        applyBaseBehavior();
        mPaymentAccessorySource = PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS;
    }

    /**
     * Unlike applyDeclineOnline, the decline comes from the gateway behaviour while the accessory
     * still approves.
     */
    void applyGatewayDecline() {
        applyBaseBehavior();
        mGatewayBehavior = GatewayBehavior.DECLINE;
    }

    void applyGatewayErrorDuringFinalize() {
        applyBaseBehavior();
        mGatewayBehavior = GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID;
    }

    /**
     * The only scenario that changes two fields besides the base: the scheme becomes MASTERCARD,
     * and the gateway options become REQUIRE_IDENTIFICATION alone.
     */
    void applyMastercardIdentification() {
        applyBaseBehavior();
        mPaymentDetailsScheme = PaymentDetailsScheme.MASTERCARD;
        mGatewayOptions = EnumSet.of(GatewayOptions.REQUIRE_IDENTIFICATION);
    }

    /**
     * resetToDefaults clears this flag; copyFrom and the apply methods leave it as it is.
     */
    private boolean configured;

    public boolean isConfigured() {
        return configured;
    }

    /**
     * Unlike applyBaseBehavior, this also resets gateway provisioning behaviour and both delays
     * (500 and 700 ms) and clears configured. It leaves tipping behaviour and update requirement
     * components as they were.
     */
    @Override
    public void resetToDefaults() {
        mPaymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        mPaymentAccessorySource = PaymentAccessorySource.ICC;
        mGatewayBehavior = GatewayBehavior.APPROVE;
        mGatewayProvisioningBehavior = GatewayProvisioningBehavior.SUCCESS;
        mGatewayOptions = EnumSet.of(GatewayOptions.NONE);
        mAccessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        mPrinterAccessoryComponentBehaviour = PrinterAccessoryComponentBehavior.NORMAL;
        mAskForConfirmationInteractionComponentBehaviour = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
        mAskForNumberInteractionComponentBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
        mReadCardBehaviour = ReadCardBehavior.CARD_SWIPED;
        mSupportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
        mPaymentDetailsScheme = PaymentDetailsScheme.VISA;
        mWhitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;
        mSupportedFeatures = EnumSet.allOf(Feature.class);
        this.delayShort = 500;
        this.delayLong = 700;
        this.configured = false;
    }

    @Override
    public void setAskForConfirmationInteractionComponentBehavior(AskForConfirmationInteractionComponentBehavior behavior) {
        mAskForConfirmationInteractionComponentBehaviour = behavior;
    }

    @Override
    public void setAskForNumberInteractionComponentBehavior(AskForNumberInteractionComponentBehavior behavior) {
        mAskForNumberInteractionComponentBehavior = behavior;
    }

    @Override
    public void setDelayLong(long delay) {
        this.delayLong = delay;
    }

    @Override
    public void setDelayShort(long delay) {
        this.delayShort = delay;
    }

    @Override
    public void setGatewayBehavior(GatewayBehavior behavior) {
        mGatewayBehavior = behavior;
    }

    /**
     * A null argument becomes a fresh set holding only NONE, so after this call getGatewayOptions
     * does not return null.
     */
    @Override
    public void setGatewayOptions(EnumSet<GatewayOptions> options) {
        if (options == null) {
            mGatewayOptions = EnumSet.of(GatewayOptions.NONE);
        } else {
            // The caller's set is stored as is, so later changes the caller makes to it alter this
            // configuration.
            mGatewayOptions = options;
        }
    }

    @Override
    public void setGatewayProvisioningBehavior(GatewayProvisioningBehavior behavior) {
        mGatewayProvisioningBehavior = behavior;
    }

    @Override
    public void setPaymentAccessoryBehavior(PaymentAccessoryBehavior behavior) {
        mPaymentAccessoryBehavior = behavior;
    }

    /**
     * A null argument is replaced with a set holding only NONE, the same rule setGatewayOptions
     * follows.
     */
    @Override
    public void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> options) {
        if (options == null) {
            mPaymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        } else {
            mPaymentAccessoryOptions = options;
        }
    }

    @Override
    public void setPaymentAccessorySource(PaymentAccessorySource source) {
        mPaymentAccessorySource = source;
    }

    @Override
    public void setPaymentDetailsScheme(PaymentDetailsScheme scheme) {
        this.mPaymentDetailsScheme = scheme;
    }

    @Override
    public void setPrinterAccessoryComponentBehavior(PrinterAccessoryComponentBehavior behavior) {
        mPrinterAccessoryComponentBehaviour = behavior;
    }

    @Override
    public void setReadCardBehavior(ReadCardBehavior behavior) {
        mReadCardBehaviour = behavior;
    }

    /**
     * Unlike the two options setters, this stores null as given and keeps the caller's set by
     * reference.
     */
    @Override
    public void setSupportedAccessoryComponentTypes(EnumSet<AccessoryComponentType> types) {
        mSupportedAccessoryComponentTypes = types;
    }

    @Override
    public void setSupportedFeatures(EnumSet<Feature> features) {
        this.mSupportedFeatures = features;
    }

    @Override
    public void setTippingAccessoryComponentBehavior(TippingAccessoryComponentBehavior behavior) {
        mTippingAccessoryComponentBehaviour = behavior;
    }

    @Override
    public void setUpdateBehavior(AccessoryUpdateBehavior behavior) {
        mAccessoryUpdateBehavior = behavior;
    }

    /**
     * Stores the given set or null without substitution, so getUpdateRequirementComponents returns
     * exactly this value.
     */
    @Override
    public void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> components) {
        mUpdateRequirementComponents = components;
    }

    @Override
    public void setWhitelistBehavior(WhitelistBehavior behavior) {
        mWhitelistBehavior = behavior;
    }

    /**
     * Lists a subset of the fields: read card, interaction, whitelist, supported types and
     * supported features are not included.
     */
    @Override
    public String toString() {
        return "DefaultMockConfiguration{" +
                "mPaymentAccessoryBehavior=" + mPaymentAccessoryBehavior +
                ", mPaymentAccessoryOptions=" + mPaymentAccessoryOptions +
                ", mPaymentAccessorySource=" + mPaymentAccessorySource +
                ", mGatewayBehavior=" + mGatewayBehavior +
                ", mGatewayProvisioningBehavior=" + mGatewayProvisioningBehavior +
                ", mGatewayOptions=" + mGatewayOptions +
                ", mAccessoryUpdateBehavior=" + mAccessoryUpdateBehavior +
                ", mPrinterAccessoryComponentBehaviour=" + mPrinterAccessoryComponentBehaviour +
                ", mTippingAccessoryComponentBehaviour=" + mTippingAccessoryComponentBehaviour +
                ", mPaymentDetailsScheme=" + mPaymentDetailsScheme +
                ", delayShort=" + delayShort +
                ", delayLong=" + delayLong +
                ", mUpdateRequirementComponents=" + mUpdateRequirementComponents +
                '}';
    }
}
