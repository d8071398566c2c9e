/*
 * Holds the settings used to open a connection to an accessory: its family, its connection type,
 * the address fields for that connection type, the idle text and the locale. Instances come from
 * the connection builders. Builder takes a family and passes it to one of five connection
 * builders, whose build() calls the matching constructor here. Each constructor fixes the
 * connection type and copies only the fields for that connection. All other fields stay null, or 0
 * for the port. The class has no setters, so values cannot be changed after construction.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;

import java.io.Serializable;
import java.util.Locale;

public class AccessoryParameters implements Serializable {
    private AccessoryConnectionType mAccessoryConnectionType;
    private AccessoryFamily mAccessoryFamily;
    private String mBluetoothAddressPrefix;
    private String mBluetoothNamePrefix;
    private String[] mIdleText;
    private Locale mLocale;
    private String mSerialPortName;
    private String mSerialPortSecondaryName;
    private int mTcpPort;
    private String mTcpRemote;

    /**
     * Being private, this cannot be called from outside, and the other constructors are
     * package-private, so code outside this package must use a builder.
     */
    private AccessoryParameters() {
    }

    AccessoryParameters(AudioJackBuilder builder) {
        this.mAccessoryFamily = builder.accessoryFamily;
        // For an audio-jack connection the Bluetooth, serial and TCP fields stay unset.
        this.mAccessoryConnectionType = AccessoryConnectionType.AUDIO_JACK;
        this.mIdleText = builder.idleText;
        this.mLocale = builder.locale;
    }

    AccessoryParameters(BluetoothBuilder builder) {
        this.mAccessoryFamily = builder.accessoryFamily;
        // A Bluetooth builder produces EXTERNAL_ACCESSORY, not a Bluetooth-specific type;
        // ExternalCommunicationModule declares the same type.
        this.mAccessoryConnectionType = AccessoryConnectionType.EXTERNAL_ACCESSORY;
        this.mBluetoothAddressPrefix = builder.bluetoothAddressPrefix;
        this.mBluetoothNamePrefix = builder.bluetoothNamePrefix;
        this.mIdleText = builder.idleText;
        this.mLocale = builder.locale;
    }

    AccessoryParameters(MockBuilder builder) {
        // The family is forced to MOCK regardless of the builder's field, and the connection type
        // is UNKNOWN.
        this.mAccessoryFamily = AccessoryFamily.MOCK;
        this.mAccessoryConnectionType = AccessoryConnectionType.UNKNOWN;
        this.mIdleText = builder.idleText;
        this.mLocale = builder.locale;
    }

    AccessoryParameters(SerialPortBuilder builder) {
        this.mAccessoryFamily = builder.accessoryFamily;
        this.mAccessoryConnectionType = AccessoryConnectionType.SERIAL_PORT;
        this.mSerialPortName = builder.serialPortName;
        this.mSerialPortSecondaryName = builder.secondaryPortName;
        this.mIdleText = builder.idleText;
        this.mLocale = builder.locale;
    }

    AccessoryParameters(TcpBuilder builder) {
        this.mAccessoryFamily = builder.accessoryFamily;
        this.mAccessoryConnectionType = AccessoryConnectionType.TCP;
        this.mTcpRemote = builder.remote;
        // The port is copied without any range check, so any int is accepted.
        this.mTcpPort = builder.port;
        this.mIdleText = builder.idleText;
        this.mLocale = builder.locale;
    }

    public AccessoryConnectionType getAccessoryConnectionType() {
        return this.mAccessoryConnectionType;
    }

    public AccessoryFamily getAccessoryFamily() {
        return this.mAccessoryFamily;
    }

    public String getBluetoothAddressPrefix() {
        return this.mBluetoothAddressPrefix;
    }

    public String getBluetoothNamePrefix() {
        return this.mBluetoothNamePrefix;
    }

    /**
     * Returns the stored array itself, which is the same array that was passed to the builder's
     * idleText().
     */
    public String[] getIdleText() {
        return this.mIdleText;
    }

    public Locale getLocale() {
        return this.mLocale;
    }

    public String getSerialPortName() {
        return this.mSerialPortName;
    }

    public String getSerialPortSecondaryName() {
        return this.mSerialPortSecondaryName;
    }

    /**
     * Stays 0 unless the instance was built through TcpBuilder.
     */
    public int getTcpPort() {
        return this.mTcpPort;
    }

    public String getTcpRemote() {
        return this.mTcpRemote;
    }

    /**
     * First step of the builder chain: it keeps only the family and hands it to the chosen
     * connection builder. A null family is not checked here; it is rejected later in build().
     */
    public static class Builder {
        private AccessoryFamily accessoryFamily;

        public Builder(AccessoryFamily accessoryFamily) {
            this.accessoryFamily = accessoryFamily;
        }

        public AudioJackBuilder audioJack() {
            return new AudioJackBuilder(this.accessoryFamily);
        }

        public BluetoothBuilder bluetooth() {
            return new BluetoothBuilder(this.accessoryFamily);
        }

        /**
         * The family passed here is ignored, because MockBuilder always uses MOCK.
         */
        public MockBuilder mocked() {
            return new MockBuilder(this.accessoryFamily);
        }

        /**
         * The device URI becomes the serial port name of the result.
         */
        public SerialPortBuilder serialPort(String deviceUri) {
            return new SerialPortBuilder(this.accessoryFamily, deviceUri);
        }

        public TcpBuilder tcp(String host, int port) {
            return new TcpBuilder(this.accessoryFamily, host, port);
        }
    }
}
