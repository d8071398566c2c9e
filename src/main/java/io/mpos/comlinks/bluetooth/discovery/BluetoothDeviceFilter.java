/*
 * Decides which discovered Bluetooth devices are eligible and ranks the eligible ones. accepts
 * applies hard requirements from the options object given at construction, and scoreDevice adds
 * points for soft preferences read from the same object. The remembered address must be set
 * through setLastAddress before scoring, or no device gets the address bonus.
 */
package io.mpos.comlinks.bluetooth.discovery;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.ParcelUuid;

import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
import io.mpos.shared.helper.Log;

import java.util.UUID;

public class BluetoothDeviceFilter {

    /**
     * Address whose exact match earns the largest bonus in scoreDevice; it stays null until
     * setLastAddress is called.
     */
    private String lastAddress;

    private BluetoothAccessoryOptionsFilters options;

    public BluetoothDeviceFilter(BluetoothAccessoryOptionsFilters options) {
        this.options = options;
    }

    public void setLastAddress(String lastAddress) {
        this.lastAddress = lastAddress;
    }

    @SuppressLint("NewApi")
    private boolean hasServiceUuid(BluetoothDevice device, UUID uuidToCheckAgainst) {
        // Device UUIDs are only read on API level 15 and above; on older levels the check is false
        // and the device simply misses that point.
        if (Build.VERSION.SDK_INT >= 15) {
            return containsUuid(device.getUuids(), uuidToCheckAgainst);
        } else {
            return false;
        }
    }

    private boolean startsWithIgnoreCase(String toCheck, String prefix) {
        // Both sides are lower-cased so the match ignores case, e.g. "abc-12" starts with "ABC".
        return toCheck.toLowerCase().startsWith(prefix.toLowerCase());
    }

    /**
     * Matches if any entry equals the requested UUID or the serial port UUID, so a device
     * advertising only the serial port profile still earns the point.
     */
    private boolean containsUuid(ParcelUuid[] list, UUID uuid) {
        if (list != null) {
            for (ParcelUuid uuidToCheckAgainst : list) {
                if (uuidToCheckAgainst.getUuid().equals(uuid)) {
                    return true;
                } else if (uuidToCheckAgainst.getUuid().equals(BluetoothHelper.SERIAL_PORT_UUID)) {
                    return true;
                }
            }
            return false;
        }
        // no known UUIDs counts as a match
        return true;
    }

    public boolean accepts(BluetoothDevice device) {
        // All three hard requirements must hold; a null requirement is skipped, so with all three
        // null every device is accepted.
        return (options.getRequiredDeviceClasses() == null || options.getRequiredDeviceClasses().contains(device.getBluetoothClass().getDeviceClass()))
                && (options.getRequiredAddressPrefix() == null || startsWithIgnoreCase(device.getAddress(), options.getRequiredAddressPrefix()))
                && (options.getRequiredNamePrefix() == null || startsWithIgnoreCase(device.getName(), options.getRequiredNamePrefix()))
                ;
    }

    /**
     * Sums independent bonuses: 5 for the remembered address, 1 for the IAP UUID, 1 for lacking
     * the excluded services, and 1 per matching preferred name or address prefix. For example, a
     * device at the last address whose name matches one preferred prefix and that meets nothing
     * else scores 5 + 1 = 6.
     */
    public int scoreDevice(BluetoothDevice device) {
        int score = 0;
        try {
            if (device.getAddress().equals(lastAddress)) score += 5;

            if (hasServiceUuid(device, BluetoothAccessoryOptionsFilters.IAP_BLUETOOTH_UUID)) score += 1;

            if (!device.getBluetoothClass().hasService(options.getPreferredExcludedServices())) score += 1;

            for (String namePrefix : options.getPreferredNamePrefixes()) {
                if (startsWithIgnoreCase(device.getName(), namePrefix)) score += 1;
            }

            for (String addressPrefix : options.getPreferredAddressPrefixes()) {
                if (startsWithIgnoreCase(device.getAddress(), addressPrefix)) score += 1;
            }
        } catch (Exception e) {
            // An exception stops scoring where it happened, and the points already added are still
            // returned, so one bad device does not abort a sort.
            Log.e("BluetoothFilteringHelper", "exception thrown=", e);
        }

        Log.i("BluetoothFilteringHelper", "device=" + device.toString() + " score=" + score);
        return score;
    }

}
