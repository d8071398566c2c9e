/*
 * Reports an accessory update outcome to an AccessoryUpdateListener, covering both an actual
 * update and an update check. Whether a requirement is present selects the check callbacks over
 * the update callbacks, and the error flag selects failure over success.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.AccessoryUpdateListener;

public final class AccessoryUpdateStateChangedInternalEvent extends DispatchableEvent<AccessoryUpdateListener> {

    boolean mIsError;

    MposError mError;

    Accessory mAccessory;
    AccessoryUpdateRequirement mRequirement;
    
    public AccessoryUpdateStateChangedInternalEvent(Accessory accessory) {
        mAccessory = accessory;
    }

    public AccessoryUpdateStateChangedInternalEvent(Accessory accessory, MposError error) {
        this(accessory);
        mError = error;
        mIsError = true;
    }
    
    /**
     * Check-success form: mIsError stays false, so dispatch calls onAccessoryCheckUpdateSuccess
     * with this requirement.
     */
    public AccessoryUpdateStateChangedInternalEvent(AccessoryUpdateRequirement requirement, Accessory accessory) {
        mRequirement = requirement;
        mAccessory = accessory;
    }
    
    public AccessoryUpdateStateChangedInternalEvent(AccessoryUpdateRequirement requirement, Accessory accessory, MposError error) {
        // Reuses the error constructor so mIsError is set, then adds the requirement so dispatch
        // takes the check-failure branch.
        this(accessory, error);
        mRequirement = requirement;
    }
    
    @Override
    public void dispatch(AccessoryUpdateListener callback) {
        // A null requirement, including one passed to a requirement constructor, sends the event
        // to the plain update callbacks.
        if (mRequirement == null) {
            if (mIsError) {
                callback.onAccessoryUpdateFailure(mAccessory, mError);
            } else {
                callback.onAccessoryUpdateSuccess(mAccessory);
            }
        } else {
            if (mIsError) {
                callback.onAccessoryCheckUpdateFailure(mAccessory, mError);
            } else {
                callback.onAccessoryCheckUpdateSuccess(mAccessory, mRequirement);
            }
        }
    }

}
