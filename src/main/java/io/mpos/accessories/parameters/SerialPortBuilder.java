/*
 * Collects a serial port name, an optional secondary port name, idle text and locale, then builds
 * AccessoryParameters with connection type SERIAL_PORT. The family and primary port come from
 * AccessoryParameters.Builder.serialPort().
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class SerialPortBuilder {
    String[] idleText;
    Locale locale;
    AccessoryFamily accessoryFamily;
    String secondaryPortName;
    String serialPortName;

    private SerialPortBuilder() {
    }

    /**
     * The device URI is stored unchecked as the serial port name, so a null URI passes through to
     * the parameters.
     */
    SerialPortBuilder(AccessoryFamily accessoryFamily, String deviceUri) {
        this.accessoryFamily = accessoryFamily;
        this.serialPortName = deviceUri;
    }

    /**
     * Only a null family is rejected, with IllegalArgumentException.
     */
    public AccessoryParameters build() {
        if (this.accessoryFamily != null) {
            return new AccessoryParameters(this);
        }
        throw new IllegalArgumentException("Accessory Family cannot be null");
    }

    public SerialPortBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public SerialPortBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    /**
     * Optional; without it the secondary name in the result stays null.
     */
    public SerialPortBuilder secondaryPort(String secondaryPortName) {
        this.secondaryPortName = secondaryPortName;
        return this;
    }
}
