/*
 * Simulates an accessory link with no hardware behind it. connect and disconnect set the
 * connection state at once, then on a background thread wait the current mock configuration's
 * short delay, set the state again through setConnectionState and report success. Outgoing data is
 * dropped.
 */
package io.mpos.mock.defaults;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import java.util.concurrent.Callable;

public class MockAccessoryCommunicationModule extends CommunicationModule {

    public MockAccessoryCommunicationModule(AccessoryParameters parameters) {
        super(parameters);
    }

    @Override
    public void connect(final CommunicationDelegate delegate, final SuccessFailureListener listener) {
        // Written before the task starts, so a caller checking the state right after connect
        // returns already sees CONNECTED.
        mConnectionState = AccessoryConnectionState.CONNECTED;
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws InterruptedException {
                // The delay is read when the task runs, 500 ms by default. An interrupted sleep
                // throws out of call, so the listener is not notified.
                Thread.sleep(DefaultMockConfiguration.getCurrent().getDelayShort());
                setConnectionState(AccessoryConnectionState.CONNECTED);
                listener.onSuccess(null);
                return null;
            }
        });
    }

    @Override
    public void disconnect(final SuccessFailureListener listener) {
        mConnectionState = AccessoryConnectionState.DISCONNECTED;
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws InterruptedException {
                // Same timing as connect; the delay comes from the current configuration, not the
                // default one.
                Thread.sleep(DefaultMockConfiguration.getCurrent().getDelayShort());
                setConnectionState(AccessoryConnectionState.DISCONNECTED);
                listener.onSuccess(null);
                return null;
            }
        });
    }

    /**
     * Data is discarded; nothing is sent back through any delegate.
     */
    @Override
    public void sendData(byte[] data) {
        // NOP
    }

}
