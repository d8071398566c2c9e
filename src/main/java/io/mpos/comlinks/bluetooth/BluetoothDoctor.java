/*
 * Keeps one Bluetooth link to an accessory. It tries the bonded devices that pass the configured
 * filters first, and scans for new devices only when none remain. It opens a socket on a
 * background thread, then reads incoming bytes on another thread and passes them to the listener.
 * Control runs discover(), then DiscoverThread, connect(), ConnectThread, connected() and finally
 * ConnectedThread; a lost link re-enters connect() in reconnect mode, and a failed attempt takes
 * the next candidate from pairedDevices. The state field and the three thread references are
 * shared by these threads, and the listener receives every error and lifecycle event.
 */
package io.mpos.comlinks.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.format.DateUtils;

import io.mpos.comlinks.bluetooth.discovery.BluetoothDeviceFilter;
import io.mpos.comlinks.bluetooth.discovery.BluetoothHelper;
import io.mpos.comlinks.bluetooth.discovery.BluetoothListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class BluetoothDoctor {

    private final BluetoothAdapter bluetoothAdapter;
    private final Context context;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private DiscoverThread discoverThread;
    /**
     * Starts at 0, which matches none of the constants, until the first setState2 call.
     */
    private int state;
    /**
     * Holds the filtered, sorted bonded devices not yet tried. Its head is removed for each
     * attempt. It is filled on the discover path and drained on a ConnectThread after a failure,
     * hence the synchronized wrapper.
     */
    private List pairedDevices = Collections.synchronizedList(new ArrayList());
    private final BluetoothListener listener;
    private final BluetoothHelper helper;

    // state constants
    private static final int STATE_LISTEN = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_NONE = 1;
    private static final String TAG = "BluetoothDoctor";

    // #1 Discover -> #2 Connect -> #3 Connected

    public BluetoothDoctor(Context context, BluetoothListener listener, BluetoothAccessoryOptionsFilters bluetoothAccessoryOptionsFilters) {
        this.context = context;
        this.listener = listener;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A disabled adapter is only reported to the listener; construction continues and the
        // helper is still built.
        if (!bluetoothAdapter.isEnabled()) {
            notifyError(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Bluetooth is deactivated -> abort"));
        }

        BluetoothDeviceFilter filter = new BluetoothDeviceFilter(bluetoothAccessoryOptionsFilters);
        helper = new BluetoothHelper(context, filter);
    }

    /**
     * Synchronized so the new value is set under the same lock that connect, connected and write
     * use to read it.
     */
    private synchronized void setState2(int state) {
        Log.d(TAG, "setState() " + this.state + " -> " + state);
        this.state = state;
    }

    /**
     * Setting NONE first makes the receiver's CONNECTED check fail for further ACL broadcasts.
     * Passing reconnecting=true makes the new ConnectThread retry every 5 s until a socket opens
     * or it is cancelled.
     */
    private void onConnectionLost(BluetoothDevice device) {
        Log.i(TAG, "lost connection to device="+helper.describeDevice(device));
        setState2(STATE_NONE);
        if (connectedThread != null) {connectedThread.cancel(); connectedThread = null;}
        if (connectThread != null) {connectThread.cancel(); connectThread = null;}
        if (listener != null) listener.onConnectedButUnavailable(helper.describeDevice(device));
        connect(device, true);
    }

    /**
     * Runs on a ConnectThread whose attempts are used up. Example: filters and sorting leave A, B,
     * C; discover takes A; A fails, so B is tried; B fails, so C is tried; C fails with the list
     * empty, so ACCESSORY_NOT_FOUND is reported naming C.
     */
    private void onUnableToConnect(BluetoothDevice device) {
        Log.t(TAG, "unableToConnect="+helper.describeDevice(device));
        if (pairedDevices.size() > 0) {
            Log.t(TAG, "unableToConnect. trying next candidate");
            BluetoothDevice newDevice = (BluetoothDevice) pairedDevices.remove(0);
            connect(newDevice, false);
        } else {
            Log.t(TAG, "unableToConnect. giving up.");
            notifyError(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "Connecting failed! devices=" + helper.describeDevice(device)+" Perhaps the device(s) is/are off or in pairing mode. You may also want to specify a name or MAC filter if it is the wrong device."));
        }
    }

    /**
     * The DiscoverThread constructor registers its receivers before start(), so broadcasts caused
     * by startDiscovery inside start() are caught.
     */
    public synchronized void discover() {

        Log.d(TAG, "discover...");
        if (connectThread != null) {connectThread.cancel(); connectedThread = null;}
        if (connectedThread != null) {connectedThread.cancel(); connectedThread = null;}
        if (discoverThread != null) {discoverThread.cancel(); discoverThread = null;}
        discoverThread = new DiscoverThread();
        discoverThread.start();
    }

    /**
     * Reached only from connected(), so it runs on the ConnectThread while that thread holds the
     * instance lock.
     */
    void handleConnected(BluetoothDevice device) {
        Log.d(TAG, "handleConnected");
        listener.onConnected(helper.describeDevice(device));
    }

    /**
     * Also reached from DiscoverThread callbacks, onConnectionLost and onUnableToConnect. In the
     * last case the ConnectThread being cancelled is the calling thread, and it only returns
     * afterwards.
     */
    synchronized void connect(BluetoothDevice device, boolean reconnecting) {
        Log.d(TAG, "connect to: " + helper.describeDevice(device));

        // Unregistering the discovery receiver means later ACTION_FOUND broadcasts no longer
        // trigger further connects.
        if (discoverThread != null) {
            discoverThread.cancel();
            discoverThread = null;
        }

        if (state == STATE_LISTEN) {
            if (connectThread != null) {connectThread.cancel();connectThread = null;}
        }

        if (connectedThread != null) {connectedThread.cancel();connectedThread = null;}

        connectThread = new ConnectThread(device, reconnecting);
        connectThread.start();
        setState2(STATE_LISTEN);
    }

    /**
     * Called by a ConnectThread after its socket opened. That thread already set connectThread to
     * null, so the first cancel normally does nothing. The reader is started before state becomes
     * CONNECTED.
     */
    synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        Log.d(TAG, "connected");

        if (connectThread != null) {connectThread.cancel();connectThread = null;}
        if (connectedThread != null) {connectedThread.cancel();connectedThread = null;}
        connectedThread = new ConnectedThread(socket, device);
        connectedThread.start();
        helper.saveLastAddress(device.getAddress());

        setState2(STATE_CONNECTED);
        handleConnected(device);
    }

    void notifyError(MposError error) {
        if (listener != null) listener.onError(error);
    }

    /**
     * State and thread are read under the lock, but the write happens outside it so a blocking
     * write does not hold the lock. Data passed while not connected is dropped without notice.
     */
    public void write(byte[] out) {
        Log.t(TAG, "ConnectedThread#write");
        ConnectedThread r;
        synchronized (this) {
            if (state != STATE_CONNECTED) return;
            r = connectedThread;
        }
        r.write(out);
    }


    /**
     * Setting state to NONE first makes the ACL receiver's CONNECTED check fail, so closing the
     * socket does not start a reconnect. The listener gets null as the device description.
     */
    public void disconnect() {
        setState2(STATE_NONE);

        Log.d(TAG, "disconnect");

        if (connectedThread != null) {connectedThread.cancel();connectedThread = null;}
        if (connectThread != null) {connectThread.cancel();connectedThread = null;}
        if (discoverThread != null) {discoverThread.cancel();discoverThread = null;}
        listener.onDisconnected(null);
    }

    /**
     * run() is empty. The work happens in start() on the caller's thread and in broadcast
     * callbacks on the Context's handler thread.
     */
    private class DiscoverThread extends Thread {

        public DiscoverThread() {
            registerReceivers();
        }

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    onDeviceFound(device);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // When discovery is finished, report that no device was found
                    onDiscoveryFinished();
                }
            }
        };

        /**
         * The first accepted device triggers connect(), which unregisters this receiver. The
         * adapter scan itself is stopped only when the ConnectThread calls cancelDiscovery.
         */
        private void onDeviceFound(BluetoothDevice device) {
            Log.d(TAG, "device discovered="+helper.describeDevice(device));
            if (helper.getIfAccepted(device) != null) {
                BluetoothDoctor.this.connect(device, false);
            } else {
                Log.i(TAG, "protocol NEPTUNE: discovered not matching device: " + helper.describeDevice(device));
            }
        }

        /**
         * Reached only if no accepted device was found during the scan, because connect()
         * unregisters this receiver.
         */
        private void onDiscoveryFinished() {
            Log.d(TAG, "discoveryFinished");
            notifyError(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "No Bluetooth devices found."));
        }

        public void cancel() {
            context.unregisterReceiver(receiver);
        }

        /**
         * The bonded set is copied into a list so the helper can filter and sort it in place
         * before it becomes the candidate queue.
         */
        void discover() {
            Log.d(TAG, "DiscoverThread#discover");
            BluetoothDevice candidate = null;

            Set<BluetoothDevice> boundDevicesSet = bluetoothAdapter.getBondedDevices();
            List<BluetoothDevice> boundDevices = new ArrayList<BluetoothDevice>(boundDevicesSet);

            helper.filterDevices(boundDevices);
            helper.sortDevices(boundDevices);

            pairedDevices.clear();
            pairedDevices.addAll(boundDevices);

            Log.t(TAG, "paired devices=" +pairedDevices);

            if (pairedDevices.size() > 0) {
                // take the first candidate; the remaining ones are tried if connecting fails
                candidate = (BluetoothDevice) pairedDevices.remove(0);
            }

            // A scan is started only when no bonded device passed the filter.
            if (candidate == null) {
                Log.d(TAG, "No suitable device found. Start discovery.");
                bluetoothAdapter.startDiscovery();
            } else {
                BluetoothDoctor.this.connect(candidate, false);
            }
        }

        @Override
        public void run() {
        }

        void registerReceivers() {
            Log.d(TAG, "registerReceivers");
            // Register for broadcasts when a device is discovered
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(receiver, filter);

            // Register for broadcasts when discovery has finished
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
        }

        @Override
        public synchronized void start() {
            super.start();
            discover();
        }
    }

    /**
     * With maxAttempts at 1, a normal thread tries exactly once. A reconnecting thread loops until
     * it connects or is cancelled.
     */
    private class ConnectThread extends Thread {
        private BluetoothDevice device;
        private BluetoothSocket socket;
        private boolean cancelled;
        private int attempts;
        private final int maxAttempts = 1;
        private boolean reconnecting;

        public ConnectThread(BluetoothDevice device, boolean reconnecting) {
            this.device = device;
            this.reconnecting = reconnecting;
        }

        /**
         * Closing the socket makes a blocking connect fail with IOException. The cancelled flag
         * then stops the retry loop.
         */
        public void cancel() {
            cancelled = true;
            Log.d(TAG, "ConnectThread#cancel");
            try {
                if (socket != null) socket.close();
            } catch (Exception e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectThread");
            setName("ConnectThread");

            // Discovery is stopped because a running scan slows down a connection attempt.
            bluetoothAdapter.cancelDiscovery();

            long startTime = System.currentTimeMillis();
            // Normal mode: attempts goes 0 to 1, one try is made, and on IOException the loop
            // exits into onUnableToConnect. Reconnect mode: each try waits 5000 ms, and the log
            // shows the time since startTime, for example 65 s as 01:05.
            while (reconnecting || (attempts < maxAttempts)) {
                if (cancelled) return;
                attempts++;
                if (reconnecting) SystemClock.sleep(5000);

                if (reconnecting)
                    Log.i(TAG, "Trying to connect after a connection loss, device=" + helper.describeDevice(device) +". No signs of life since="+DateUtils.formatElapsedTime((System.currentTimeMillis() - startTime) / 1000));
                else
                    Log.i(TAG, "Trying to connect. device=" + helper.describeDevice(device) + " attempts=["+attempts+"/"+maxAttempts +"]");

                try {
                    if (!cancelled) {
                        socket = helper.connectSocket(device);

                        // connectThread is cleared before connected() is called. Otherwise
                        // connected() would cancel this thread and close the socket that was just
                        // opened.
                        synchronized (BluetoothDoctor.this) {
                            connectThread = null;
                        }
                        // If cancel raced with a successful connect, the new socket is closed
                        // instead of being passed on.
                        if (cancelled) {
                            if (socket != null) {
                                socket.close();
                            }
                        } else {
                            connected(socket, device);
                        }
                    }
                    // Reached after one successful try or after a cancellation; only an
                    // IOException loops again.
                    return;
                } catch (IOException e) {
                    Log.e(TAG, "connect failed. error=" + e.getLocalizedMessage());
                    if (cancelled) return;
                }

            }
            onUnableToConnect(device);
        }
    }

    /**
     * Owns the open socket. It reads in a loop and forwards each chunk, and watches ACL
     * disconnects to start a reconnect.
     */
    private class ConnectedThread extends Thread {
        private BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        private BluetoothDevice device;
        private boolean cancelled;

        /**
         * If fetching the streams fails, both stay null.
         */
        public ConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
            Log.d(TAG, "create ConnectedThread");
            this.socket = socket;
            this.device = device;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
        }

        /**
         * Closing the socket unblocks read() with an IOException. The cancelled flag then picks a
         * debug log instead of an error log.
         */
        public void cancel() {
            cancelled = true;
            Log.d(TAG, "ConnectedThread#cancel");
            try {
                context.unregisterReceiver(disconnectReceiver);
                if (socket != null) socket.close();
            } catch (Exception e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        /**
         * Only a disconnect of this thread's own device while in CONNECTED triggers
         * onConnectionLost; other ACL disconnects are only logged.
         */
        BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i(TAG, "receiving a acl disconnect. Trouble ahead. state=" + state + " device=" +helper.describeDevice(device));
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && ConnectedThread.this.device.equals(device)) {
                    if (state == STATE_CONNECTED) {
                        onConnectionLost(ConnectedThread.this.device);
                    }
                }
            }
        };

        /**
         * Write failures are logged only and never reported to the listener.
         */
        public void write(byte[] buffer) {
            Log.d(TAG, "write");
            try {
                outputStream.write(buffer);
            } catch (Exception e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");
            byte[] buffer = new byte[1024];
            int bytes;
            // The receiver is registered when run() begins, so a disconnect before that point is
            // not seen.
            context.registerReceiver(disconnectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // Read from the InputStream
                    bytes = inputStream.read(buffer);

                    // End of stream (-1) leaves the loop without telling the listener.
                    if (bytes == -1) break;
                    if (bytes == 0) continue;
                    if (bytes > 1024) {
                        MposError error = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "reading from stream yielded incorrect number of bytes: "+bytes);
                        listener.onError(error);
                        break;
                    }

                    Log.d(TAG, "available bytes= " + bytes);
                    // The data is copied because buffer is reused by the next read.
                    byte[] finalBuffer = new byte[bytes];
                    System.arraycopy(buffer, 0, finalBuffer, 0, bytes);

                    ConnectedThread r;
                    synchronized (this) {
                        // Reading stops once state is no longer CONNECTED, for example after
                        // disconnect().
                        if (state != STATE_CONNECTED) break;
                        r = connectedThread;
                    }

                    listener.onIncomingData(finalBuffer);
                } catch (IOException e) {
                    if (cancelled) {
                        Log.d(TAG, "input stream reading is done.");
                    } else {
                        Log.e(TAG, "input stream reading is done.", e);
                    }
                    break;
                }
            }
        }
    }
}
