/*
 * Asks the accessory's system module for its information and maps the module's callback onto a
 * generic success/failure listener, with this workflow as the source. On success only the
 * accessory the module reports is handed on, not the details or type it also reports.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.core.workflows.AbstractWorkflow;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.DefaultProvider;

/**
 * Reads the accessory's information (details, battery) through its system module.
 */
public class AccessoryInformationWorkflow extends AbstractWorkflow {

    /**
     * The accessory whose system module is queried; it is set once at construction.
     */
    private final AbstractPaymentAccessory accessory;

    public AccessoryInformationWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        super(provider);
        this.accessory = accessory;
    }

    /**
     * The result comes through the module's callback rather than as a return value, and the
     * listener is called from inside that callback.
     */
    public void getInformation2(final GenericOperationSuccessFailureListener<AbstractWorkflow, Accessory> listener) {
        accessory.getSystemModule().getInformation(new SystemGetInformationListener() {
            @Override
            public void success(Accessory accessory, AccessoryDetails details, AccessoryType type) {
                // Here accessory is the callback's parameter, which shadows the field, so the
                // listener receives the accessory the module reported.
                listener.onOperationSuccess(AccessoryInformationWorkflow.this, accessory);
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                // The module's error is forwarded unchanged, and the workflow replaces the
                // accessory as the source.
                listener.onOperationFailure(AccessoryInformationWorkflow.this, error);
            }
        });
    }
}
