/*
 * Abstract base for a connection to an accessory: subclasses implement connect, disconnect and
 * sendData, while this class holds the accessory parameters, the current connection state and
 * type, and the delegate that hears about changes. Subclasses report state through
 * setConnectionState, which stores the state and forwards it to the delegate. The delegate has to
 * be set through setCommunicationDelegate before state changes can reach anyone.
 */
package io.mpos.shared.communicationmodules;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.parameters.AccessoryParameters;

public abstract class CommunicationModule {

    protected CommunicationDelegate mDelegate;
    /**
     * State and type both start as UNKNOWN and stay so until a subclass changes them.
     */
    protected AccessoryConnectionState mConnectionState = AccessoryConnectionState.UNKNOWN;
    protected AccessoryConnectionType mConnectionType = AccessoryConnectionType.UNKNOWN;
    protected AccessoryParameters mAccessoryParameters;

    public CommunicationModule(AccessoryParameters accessoryParameters) {
        mAccessoryParameters = accessoryParameters;
    }

    // connection handling
    public abstract void connect(CommunicationDelegate delegate, SuccessFailureListener sfListener);

    public abstract void disconnect(SuccessFailureListener sfListener);

    // communication
    public abstract void sendData(byte[] data);


    // getter setter
    public AccessoryParameters getAccessoryParameters() {
        return mAccessoryParameters;
    }

    public AccessoryConnectionState getConnectionState() {
        return mConnectionState;
    }

    public AccessoryConnectionType getConnectionType() {
        return mConnectionType;
    }

    protected void setCommunicationDelegate(CommunicationDelegate communicationDelegate) {
        this.mDelegate = communicationDelegate;
    }

    protected void setConnectionState(AccessoryConnectionState accessoryConnectionState) {
        this.mConnectionState = accessoryConnectionState;

        // With no delegate set, the new state is still stored but no listener is told.
        if (mDelegate != null) {
            mDelegate.connectionStateChanged(this.mConnectionState);
        }
    }

}
