package io.mpos.accessories.payment;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.AbstractDisplayModule;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.AbstractLogModule;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.workflows.WorkflowInteraction;

import java.util.EnumSet;

/**
 * Accessory that supports card payments.
 *
 * This is the main interface to manage and control Accessories.
 */
public interface PaymentAccessory extends Accessory{

    /**
     * Deprecated; kept for existing callers.
     */
    @Deprecated
    void displayIdleScreen(PaymentAccessoryDisplayActionListener listener);

    /**
     * Provides the card processing module of the accessory to perform card specific tasks.
     */
    AbstractCardProcessingModule getCardProcessingModule();

    /**
     * Provides access to the display module of the accessory, suited to interact with
     * the display of the device.
     */
    AbstractDisplayModule getDisplayModule();

    /**
     * Provides access to the interaction module of the accessory, suited to interact manually
     * with the accessory (like entering a value or selecting an article from a menu).
     */
    AbstractInteractionModule getInteractionModule();

    /**
     * Provides access to the log module of the accessory.
     */
    AbstractLogModule getLogModule();

    /**
     * Provides access to set of features of the accessory
     */
    EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures();

    /**
     * Provides access to the security module of the accessory.
     */
    AbstractSecurityModule getSecurityModule();

    /**
     * Provides access to the status module of the accessory.
     */
    AbstractStatusModule getStatusModule();

    /**
     * Provides access to the system module of the accessory, handling system related operations.
     */
    AbstractSystemModule getSystemModule();

    /**
     * Deprecated; kept for existing callers.
     */
    @Deprecated
    AccessoryState getState();

    /**
     * Internal method, returns the represented {@link WorkflowInteraction}.
     * To be used within the context of a workflow.
     */
    WorkflowInteraction getWorkflowInteraction();

    /**
     * Returns <code>true</code> if the accessory is in card present state.
     */
    boolean isCardPresent();


    /**
     * Returns <code>true</code> if the accessory provides the accessory type.
     */
    boolean isTypeProvidedByAccessory();

    /**
     * Sets the accessory type, for use when isTypeProvidedByAccessory() is false.
     */
    void setType(AccessoryType type);

    /**
     * Controls whether the idle-screen timer is shown once the card is removed.
     */
    void showIdleScreenTimerAfterCardRemoval(boolean show);

    /**
     * Shows the given lines on the accessory display and reports success or failure to the
     * listener.
     */
    void displayText(GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] lines);

    void setWorkflowInteraction(WorkflowInteraction workflowInteraction);

    /**
     * Asks all modules of this accessory to abort their current operations.
     */
    void modulesShouldAbort();
}
