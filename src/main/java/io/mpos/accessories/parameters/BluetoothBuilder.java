/*
 * Collects idle text, locale and the Bluetooth name and address prefixes, then builds
 * AccessoryParameters with connection type EXTERNAL_ACCESSORY. The family comes from
 * AccessoryParameters.Builder, and each setter returns this so that calls can be chained.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class BluetoothBuilder {
    String[] idleText;
    Locale locale;
    AccessoryFamily accessoryFamily;
    String bluetoothNamePrefix;
    String bluetoothAddressPrefix;

    private BluetoothBuilder() {
    }

    BluetoothBuilder(AccessoryFamily accessoryFamily) {
        this.accessoryFamily = accessoryFamily;
    }

    /**
     * Stored as given. No format check is done, so null or an empty string is kept as well.
     */
    public BluetoothBuilder addressPrefix(String addressPrefix) {
        this.bluetoothAddressPrefix = addressPrefix;
        return this;
    }

    /**
     * Throws IllegalArgumentException when the family is null. Both prefixes are optional and stay
     * null if they were never set.
     */
    public AccessoryParameters build() {
        if (this.accessoryFamily != null) {
            return new AccessoryParameters(this);
        }
        throw new IllegalArgumentException("Accessory Family cannot be null");
    }

    public BluetoothBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public BluetoothBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public BluetoothBuilder namePrefix(String namePrefix) {
        this.bluetoothNamePrefix = namePrefix;
        return this;
    }
}
