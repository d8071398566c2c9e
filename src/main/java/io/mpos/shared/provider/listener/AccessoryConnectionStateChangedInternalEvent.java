/*
 * Holds one accessory connect, disconnect or cancel-connect outcome and, when dispatched, calls
 * the single matching method on an AccessoryConnectionStateListener. The constructors fix whether
 * the event is a connect or a disconnect and whether it failed. setCancelConnect must be called
 * before dispatch to send the event to the cancel callbacks instead.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.DispatchableEvent;
import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.AccessoryConnectionStateListener;

public class AccessoryConnectionStateChangedInternalEvent extends DispatchableEvent<AccessoryConnectionStateListener> {

    boolean mIsConnect;
    
    boolean mIsError;

    MposError mError;

    Accessory mAccessory;

    boolean mIsCancelConnect;
    
    public AccessoryConnectionStateChangedInternalEvent(boolean isConnect, Accessory accessory) {
        mIsConnect = isConnect;
        this.mAccessory = accessory;
    }

    /**
     * Marks the event as failed whenever this constructor is used, even with a null error, because
     * dispatch tests mIsError rather than mError.
     */
    public AccessoryConnectionStateChangedInternalEvent(boolean isConnect, Accessory accessory, MposError error) {
        this(isConnect, accessory);
        mError = error;
        mIsError = true;
    }

    public AccessoryConnectionStateChangedInternalEvent(boolean isConnect, MposError error) {
        this(isConnect, null, error);
    }

    public void setCancelConnect(boolean isCancelConnect) {
        this.mIsCancelConnect = isCancelConnect;
    }
    
    @Override
    public void dispatch(AccessoryConnectionStateListener callback) {
        // The cancel flag is checked first, so a cancel event ignores mIsConnect; the error flag
        // then picks the failure callback over the success one.
        if (mIsCancelConnect) {
            if (mIsError) {
                callback.onAccessoryCancelConnectFailure(mAccessory, mError);
            } else {
                callback.onAccessoryCancelConnectSuccess(mAccessory);
            }
        } else if (mIsConnect) {
            if (mIsError) {
                callback.onAccessoryConnectFailure(mError);
            } else {
                callback.onAccessoryConnectSuccess(mAccessory);
            }
        } else {
            if (mIsError) {
                callback.onAccessoryDisconnectFailure(mAccessory, mError);
            } else {
                callback.onAccessoryDisconnectSuccess(mAccessory);
            }
        }
    }

}
