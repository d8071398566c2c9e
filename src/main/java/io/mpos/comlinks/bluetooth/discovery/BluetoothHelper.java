/*
 * Works with BluetoothDeviceFilter to narrow, rank and open connections to Bluetooth devices. The
 * constructor loads the last-used address from default shared preferences. sortDevices hands that
 * address to the filter so its bonus applies, then orders devices by score. filterDevices and
 * getIfAccepted both apply the filter's accepts check, and connectSocket opens an RFCOMM socket on
 * the serial port UUID with a reflective fallback.
 */
package io.mpos.comlinks.bluetooth.discovery;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class BluetoothHelper {

    private SharedPreferences preferences;

    private BluetoothDeviceFilter filter;

    /**
     * Standard Serial Port Profile UUID, used both for RFCOMM connections here and as an
     * always-accepted UUID in the filter's service check.
     */
    public final static UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private String lastAddress;

    public BluetoothHelper(Context context, BluetoothDeviceFilter filter) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the address stored by saveLastAddress under the same key, or null when none is
        // stored. It is read only here, so an address saved later reaches sortDevices only through
        // a new instance.
        this.lastAddress = preferences.getString("MPOS:BH:LBD", null);

        this.filter = filter;
    }

    public String describeDevice(BluetoothDevice device) {
        return String.format(
                "[%s] %s",
                device.getAddress(),
                device.getName()
        );
    }

    public void saveLastAddress(String address) {
        // Null addresses are ignored, so a stored address is never cleared; apply writes
        // asynchronously.
        if (address != null) preferences.edit().putString("MPOS:BH:LBD", address).apply();
    }

    public void filterDevices(List devices) {
        // Removes rejected devices in place through the iterator, so the list must be mutable and
        // hold only BluetoothDevice instances or the cast fails.
        for (Iterator iterator = devices.iterator(); iterator.hasNext(); ) {
            BluetoothDevice device = (BluetoothDevice) iterator.next();
            Log.d("BluetoothHelper", "Probing device:" + device.toString() + " device class:" + device.getBluetoothClass().getDeviceClass());

            if (!filter.accepts(device)) {
                iterator.remove();
            }
        }
    }

    public BluetoothSocket connectSocket(BluetoothDevice device) throws IOException {
        // First attempt uses the secure RFCOMM socket on the serial port UUID.
        BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        try {
            s.connect();
            Log.t("BluetoothHelper", "connected using normal API socket");
        } catch (Exception e) {
            try {
                s = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                // Fallback: creates an insecure socket only to reach its remote device, then
                // reflectively calls createRfcommSocket with channel 1 and connects that socket
                // instead.
                Method m = s.getRemoteDevice().getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                s = (BluetoothSocket) m.invoke(s.getRemoteDevice(), 1);
                s.connect();
                Log.t("BluetoothHelper", "connected using fallback socket");
            } catch (InvocationTargetException inex) {
                // Reflection failures are only logged, and the method then returns the insecure
                // socket, which never had connect called. An IOException from the fallback connect
                // is not caught here and reaches the caller.
                Log.w("BluetoothHelper", "fallback connection failed: " + inex.getLocalizedMessage(), inex);
            } catch (NoSuchMethodException nsme) {
                Log.w("BluetoothHelper", "fallback connection failed: " + nsme.getLocalizedMessage(), nsme);
            } catch (IllegalAccessException iae) {
                Log.w("BluetoothHelper", "fallback connection failed: " + iae.getLocalizedMessage(), iae);
            }
        }

        return s;
    }

    public void sortDevices(List devices) {
        this.filter.setLastAddress(lastAddress);

        // The comparator compares the right score to the left one, giving descending order:
        // devices scoring 1, 6 and 0 end up as 6, 1, 0. Scores are recomputed on every comparison.
        Collections.sort(devices, new Comparator<BluetoothDevice>() {
            @Override
            public int compare(BluetoothDevice lhs, BluetoothDevice rhs) {
                Integer lhsScore = filter.scoreDevice(lhs);
                return (Integer.valueOf(filter.scoreDevice(rhs))).compareTo(lhsScore);
            }
        });
    }

    public BluetoothDevice getIfAccepted(BluetoothDevice device) {
        // A rejected device yields null rather than an exception, so callers must check the
        // result.
        if (filter.accepts(device)) {
            return device;
        } else {
            return null;
        }
    }
}
