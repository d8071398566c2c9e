package io.mpos.remotelogging.connection;

import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;

/**
 * The remote log of one transaction: the backend's logging access token authorises it and the
 * transaction identifier names the session in the URL.
 */
public class LogSession extends AbstractLogSession {

    private final String sessionId;

    /**
     * Only the provider mode is read from options, so a null options throws NullPointerException
     * here.
     */
    public LogSession(String accessToken, String sessionId, DeviceInformation deviceInformation, ProviderOptions options, LogSocket socket) {
        super(deviceInformation, options.getProviderMode(), accessToken, socket);
        this.sessionId = sessionId;
    }

    /**
     * Returns the transaction identifier given to the constructor.
     */
    @Override
    public String getSessionId() {
        return sessionId;
    }
}
