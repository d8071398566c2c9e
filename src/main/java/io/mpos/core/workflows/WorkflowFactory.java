/*
 * Each method builds a new workflow of one kind for the given provider and accessory, with no
 * caching. Every call therefore returns a fresh instance holding its own accessory reference.
 * Another workflow can be supplied by subclassing and overriding a method, since the methods are
 * public and not final.
 */
package io.mpos.core.workflows;

import io.mpos.accessory.update.AccessoryInformationWorkflow;
import io.mpos.accessory.update.AccessoryUpdateCheckWorkflow;
import io.mpos.accessory.update.AccessoryUpdateWorkflow;
import io.mpos.accessory.update.AuthenticationWorkflow;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.DefaultProvider;

/**
 * Creates the accessory workflows; the provider can swap it (setWorkflowFactory).
 */
public class WorkflowFactory {

    /**
     * Nothing is checked here; the provider and accessory go straight to the constructor.
     */
    public AccessoryUpdateCheckWorkflow createUpdateCheckWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        return new AccessoryUpdateCheckWorkflow(provider, accessory);
    }

    public AccessoryUpdateWorkflow createUpdateWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        return new AccessoryUpdateWorkflow(provider, accessory);
    }

    public AccessoryInformationWorkflow createInformationWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        return new AccessoryInformationWorkflow(provider, accessory);
    }

    public AuthenticationWorkflow createAuthenticationWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        return new AuthenticationWorkflow(provider, accessory);
    }
}
