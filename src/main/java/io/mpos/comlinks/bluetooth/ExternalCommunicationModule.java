/*
 * Connects a payment accessory over Bluetooth on top of the shared CommunicationModule contract.
 * connect() checks that the adapter is enabled, stores the listener and delegate, then starts a
 * BluetoothDoctor discovery. The doctor answers through the BluetoothListener callbacks, which
 * update the connection state, answer the pending listener, and clear it. connectInProgress stays
 * set from connect() until onConnected, onConnectedButUnavailable or onError resets it. Incoming
 * bytes go to the delegate, and outgoing bytes go to the doctor's write().
 */
package io.mpos.comlinks.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.bluetooth.discovery.BluetoothListener;
import io.mpos.comlinks.bluetooth.filter.BluetoothOptionsFilterFactory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.util.concurrent.Callable;

public class ExternalCommunicationModule extends CommunicationModule implements BluetoothListener {
    /**
     * Created anew by each connect() and used by disconnect() and sendData().
     */
    private BluetoothDoctor connectionWorker;
    private Context context;
    /**
     * Set by connect() and cleared by the connected callbacks or by onError.
     */
    private boolean connectInProgress = false;
    /**
     * The listener of the pending connect or disconnect; it is set to null once answered so that
     * it is called at most once.
     */
    private SuccessFailureListener connectListener = null;
    private BluetoothAccessoryOptionsFilters optionsFilters;

    public ExternalCommunicationModule(Context applicationContext, AccessoryParameters parameters) {
        super(parameters);
        mConnectionType = AccessoryConnectionType.EXTERNAL_ACCESSORY;
        this.context = applicationContext;
        this.optionsFilters = BluetoothOptionsFilterFactory.fromParameters(parameters);

        // Calls getDefaultAdapter once on the main looper and discards the result.
        Handler handler = new Handler(this.context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter.getDefaultAdapter();
            }
        });
    }

    @Override
    public void connect(CommunicationDelegate delegate, SuccessFailureListener listener) {
        // This check runs before the in-progress check, so a disabled adapter is reported as a
        // failure through the listener instead of throwing.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Bluetooth is deactivated on the phone. Please activate it."));
            return;
        }

        // A second connect during discovery throws rather than reporting through the listener.
        if (connectInProgress) {
            throw new IllegalStateException("Cannot connect while isConnectInProgress == true");
        }

        connectListener = listener;
        mDelegate = delegate;
        connectInProgress = true;
        connectionWorker = new BluetoothDoctor(context, this, optionsFilters);
        connectionWorker.discover();
    }

    @Override
    public void disconnect(SuccessFailureListener listener){
        // Replaces any listener still pending from connect(); it is answered by onDisconnected
        // with success, or by onError with failure.
        connectListener = listener;
        connectionWorker.disconnect();
    }


    /**
     * BluetoothListener interface - implementation
     */

    @Override
    public void onConnected(String accessoryName) {
        if (connectListener != null) {
            connectListener.onSuccess(accessoryName);
        }
        setConnectionState(AccessoryConnectionState.CONNECTED);
        connectInProgress = false;
        connectListener = null;
    }

    /**
     * No listener is called here; the pending one is only cleared.
     */
    @Override public void onConnectedButUnavailable(String accessoryName) {
        setConnectionState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE);
        connectInProgress = false;
        connectListener = null;
    }


    @Override
    public void onDisconnected(String accessoryName) {
        // The state is set before the listener runs, so the listener already sees DISCONNECTED.
        setConnectionState(AccessoryConnectionState.DISCONNECTED);
        if (connectListener != null) {
            connectListener.onSuccess(accessoryName);
        }
        connectListener = null;
    }

    @Override
    public void onError(MposError e) {
        Log.w("ExternalCommunicationModule", "onError() error="+e);
        if(connectListener != null) {
            connectListener.onFailure(e);
        }
        // The worker is shut down only if the error happens during a connect; an error after
        // connecting leaves it running.
        if(connectInProgress) {
            Log.w("ExternalCommunicationModule", "shutting down thread due to error.");
            connectionWorker.disconnect();
            connectInProgress = false;
        }
        connectListener = null;
    }

    @Override
    public void onIncomingData(final byte[] data) {
        // Hand the data to the delegate in a task; delegate exceptions are rethrown on the main thread
        Task.call(new Callable<Void>() {
            @Override
            public Void call() {
                Void result = deliverIncomingData();
                return result;
            }

            Void deliverIncomingData() {
                try {
                    // Before connect() sets a delegate, incoming bytes are dropped.
                    if (mDelegate != null) {
                        mDelegate.onIncomingData(data);
                    }
                } catch (Exception e) {
                    ConcurrentHelper.throwUncaughtExceptionOnMainThread(e);
                }
                return null;
            }
        });
    }

    /**
     * CommunicationModule - implementation
     */
    @Override
    public void sendData(byte[] data) {
        try {
            // A write failure is reported only when a listener is pending; otherwise the exception
            // is swallowed.
            connectionWorker.write(data);

        } catch (Exception e) {
            if (connectListener != null) {
                connectListener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, e.getLocalizedMessage()));
            }
        }
    }
}
