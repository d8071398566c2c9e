/*
 * Collects host, port, idle text and locale for a TCP accessory and builds AccessoryParameters
 * with connection type TCP. Host and port are fixed when AccessoryParameters.Builder.tcp() creates
 * the builder.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class TcpBuilder {
    AccessoryFamily accessoryFamily;
    String[] idleText;
    Locale locale;
    int port;
    String remote;

    private TcpBuilder() {
    }

    /**
     * The host and port are stored without validation; for example, a port of -1 or 70000 is kept
     * as given.
     */
    TcpBuilder(AccessoryFamily accessoryFamily, String remoteDeviceUri, int port) {
        this.accessoryFamily = accessoryFamily;
        this.remote = remoteDeviceUri;
        this.port = port;
    }

    /**
     * Throws IllegalArgumentException when the family is null; otherwise host and port are copied
     * as stored.
     */
    public AccessoryParameters build() {
        if (this.accessoryFamily != null) {
            return new AccessoryParameters(this);
        }
        throw new IllegalArgumentException("Accessory Family cannot be null");
    }

    public TcpBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public TcpBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }
}
