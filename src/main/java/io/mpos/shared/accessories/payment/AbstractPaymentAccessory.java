/*
 * Base for payment accessories. It holds the modules (interaction, display, system, card
 * processing, log, status, security), the feature and requirement sets, the encryption details,
 * card presence and the accessory state. The constructor creates no modules, so each module field
 * stays null until a subclass or other code assigns it. Several fields are public and may be
 * written directly. State set through propagateAccessoryState is stored and then announced on the
 * event bus, while setAccessoryState only stores it. Subclasses decide whether firmware,
 * configuration or software updates are needed and how the idle screen is drawn.
 */
package io.mpos.shared.accessories.payment;

import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.AbstractDisplayModule;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.AbstractLogModule;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryStateChangedBusEvent;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.EnumSet;
import java.util.Set;

public abstract class AbstractPaymentAccessory extends AbstractAccessory implements PaymentAccessory {

    protected AccessoryState mState;
    protected AbstractInteractionModule mInteractionModule;
    public AbstractDisplayModule mDisplayModule;
    protected Set<ConfigurationItem> mCurrentConfiguration;
    protected DefaultAccessoryUpdateRequirement mUpdateRequirement;
    public AbstractSystemModule mSystemModule;
    protected AbstractCardProcessingModule mCardProcessingModule;
    protected AbstractLogModule mLogModule;
    private WorkflowInteraction mWorkflowInteraction;
    /**
     * Both sets start out holding only NONE instead of being empty. A contains check for any real
     * feature or requirement is therefore false until the set is replaced or extended.
     */
    public EnumSet<PaymentAccessoryFeatures> mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.NONE);
    public EnumSet<PaymentAccessoryRequirement> mPaymentAccessoryRequirements = EnumSet.of(PaymentAccessoryRequirement.NONE);
    public EncryptionDetails mEncryptionDetails;
    /**
     * Read back by isCardPresent and false until some code sets it.
     */
    public boolean mCardPresent = false;
    /**
     * Written only through showIdleScreenTimerAfterCardRemoval and false by default.
     */
    public boolean mShowIdleScreenTimerAfterCardRemoval;
    public AbstractStatusModule mStatusModule;
    public AbstractSecurityModule mSecurityModule;
    /**
     * False unless a subclass sets it. setType writes the inherited type whatever this flag says.
     */
    protected boolean mTypeProvidedByAccessory = false;

    /**
     * Starts with new, empty encryption details and the state UNKNOWN, and every module getter
     * returns null at this point.
     */
    protected AbstractPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule);

        mEncryptionDetails = new EncryptionDetails();
        mState = AccessoryState.UNKNOWN;
    }

    @Override
    public AbstractInteractionModule getInteractionModule() {
        return mInteractionModule;
    }

    @Override
    public AbstractCardProcessingModule getCardProcessingModule() {
        return mCardProcessingModule;
    }

    @Override
    public AbstractDisplayModule getDisplayModule() {
        return mDisplayModule;
    }

    @Override
    public AbstractSystemModule getSystemModule() {
        return mSystemModule;
    }

    /**
     * Keeps the caller's set by reference, so later changes to that set show up here.
     */
    public void setCurrentConfiguration(Set<ConfigurationItem> currentConfiguration) {
        mCurrentConfiguration = currentConfiguration;
    }

    public DefaultAccessoryUpdateRequirement getUpdateRequirement() {
        return mUpdateRequirement;
    }

    public void setUpdateRequirement(DefaultAccessoryUpdateRequirement requirement) {
        mUpdateRequirement = requirement;
    }

    /**
     * Builds a new set on each call with firmware, software and configuration, so a caller may
     * change it without affecting later calls.
     */
    public EnumSet<AccessoryUpdateRequirementComponent> getComponentsToUpdate() {
        return EnumSet.of(AccessoryUpdateRequirementComponent.FIRMWARE, AccessoryUpdateRequirementComponent.SOFTWARE, AccessoryUpdateRequirementComponent.CONFIGURATION);
    }

    @Override
    public AbstractLogModule getLogModule() {
        return mLogModule;
    }

    @Override
    public WorkflowInteraction getWorkflowInteraction() {
        return mWorkflowInteraction;
    }

    @Override
    public void setWorkflowInteraction(WorkflowInteraction workflowInteraction) {
        mWorkflowInteraction = workflowInteraction;
    }

    @Override
    public EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures() {
        // Returns the live field, so a caller that changes the set changes this accessory's
        // features.
        return mPaymentAccessoryFeatures;
    }

    public EnumSet<PaymentAccessoryRequirement> getPaymentAccessoryRequirements() {
        return mPaymentAccessoryRequirements;
    }

    public EncryptionDetails getEncryptionDetails() {
        return mEncryptionDetails;
    }

    @Override
    public boolean isCardPresent() {
        return mCardPresent;
    }

    /**
     * True only when the requirements contain AMOUNT_CONFIRMATION. With the default set holding
     * just NONE, it returns false.
     */
    public boolean amountConfirmationRequired() {
        return getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.AMOUNT_CONFIRMATION);
    }

    @Override
    public String[] getIdleScreenText() {
        // Centers the localized IDLE prompt to the display module's line width in this accessory's
        // locale. It needs mDisplayModule to be assigned, or the call throws NullPointerException.
        return LocalizationServer.getInstance().getCenteredLocalizationArray(getLocale(), getDisplayModule().getLineWidth(), LocalizationPrompt.IDLE);
    }

    @Override
    public void showIdleScreenTimerAfterCardRemoval(boolean showTimer) {
        mShowIdleScreenTimerAfterCardRemoval = showTimer;
    }

    /**
     * Changes the state without notice, and no bus event is posted.
     */
    public void setAccessoryState(AccessoryState state) {
        mState = state;
    }

	@Override
	public AccessoryState getState() {
		return mState;
	}

    /**
     * Stores the state before posting the AccessoryStateChangedBusEvent, so a subscriber that
     * calls getState during the event already sees the new value.
     */
    public void propagateAccessoryState(AccessoryState state) {
        setAccessoryState(state);
        BusProvider.getInstance().post(new AccessoryStateChangedBusEvent(this, state));
    }

    @Override
    public boolean isTypeProvidedByAccessory() {
        return mTypeProvidedByAccessory;
    }

    @Override
    public void setType(AccessoryType accessoryType) {
        mAccessoryType = accessoryType;
    }

    /**
     * Each of these three checks gets a whitelist entry, and the subclass decides from it whether
     * that component (firmware, configuration, software) needs an update.
     */
    public abstract boolean firmwareUpdateRequired(WhitelistAccessory whitelistAccessory);

    public abstract boolean configurationUpdateRequired(WhitelistAccessory whitelistAccessory);

    public abstract boolean softwareUpdateRequired(WhitelistAccessory whitelistAccessory);

    @Override
    public abstract void displayIdleScreen(PaymentAccessoryDisplayActionListener listener);

    @Override
    public AbstractSecurityModule getSecurityModule() {
        return mSecurityModule;
    }

    @Override
    public AbstractStatusModule getStatusModule() {
        return mStatusModule;
    }

}
