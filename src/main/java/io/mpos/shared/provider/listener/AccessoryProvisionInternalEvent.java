/*
 * Reports the result of provisioning one accessory to an AccessoryProvisionListener, choosing
 * success or failure by whether an error was supplied.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.AccessoryProvisionListener;

public class AccessoryProvisionInternalEvent extends DispatchableEvent<AccessoryProvisionListener> {

    private MposError mError;
    private Accessory mAccessory;

    public AccessoryProvisionInternalEvent(Accessory accessory) {
        mAccessory = accessory;
    }

    public AccessoryProvisionInternalEvent(Accessory accessory, MposError error) {
        mAccessory = accessory;
        mError = error;
    }

    @Override
    public void dispatch(AccessoryProvisionListener listener) {
        // A null listener gets nothing; otherwise a null mError, as left by the one-argument
        // constructor, means success.
        if (listener != null) {
            if(mError == null) {
                listener.onAccessoryProvisionSuccess(mAccessory);
            } else {
                listener.onAccessoryProvisionFailure(mAccessory, mError);
            }
        }
    }
}
