/*
 * Describes one remote-logging connection: it picks a gateway base URL from the provider mode,
 * builds the request URL and headers, and hands them to the LogSocket on connect. send and
 * disconnect only delegate to that socket. With WebSocketLogSocket, sends made before connect has
 * completed are dropped. The URL parts come from public getters that subclasses can override.
 */
package io.mpos.remotelogging.connection;

import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractLogSession {
    private final DeviceInformation deviceInformation;
    private String sessionId, accessToken, baseUrl;
    private ProviderMode providerMode;
    private LogSocket socket;

    public AbstractLogSession(DeviceInformation deviceInformation, ProviderMode providerMode, String accessToken, LogSocket socket) {
        this.deviceInformation = deviceInformation;
        this.providerMode = providerMode;
        this.accessToken = accessToken;
        // LIVE and LIVE_FIXED share the live gateway, TEST and TEST_FIXED share the test one, and
        // JUNGLE has its own; a mode not listed leaves baseUrl null, and a null mode throws
        // NullPointerException.
        switch (providerMode) {
            case LIVE_FIXED:
            case LIVE:
                this.baseUrl = "wss://logginggateway.api.service.example/";
                break;
            case TEST_FIXED:
            case TEST:
                this.baseUrl = "wss://logginggateway.test.service.example/";
                break;
            case JUNGLE:
                this.baseUrl = "wss://logginggateway.qa.company.example/";
                break;
        }
        this.socket = socket;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void send(String data) {
        socket.send(data);
    }

    public Map<String, String> buildHeaders() {
        Map<String, String> result = new HashMap<>();

        result.put("User-Agent", getUserAgent());
        result.put("X-Device-Id", deviceInformation.getDeviceIdentifier());
        // The token is concatenated as is, so a null token yields the text "Bearer null".
        result.put("Authorization", "Bearer " + this.accessToken);

        return result;
    }

    public void connect() {
        this.socket.connect(buildUrl(), buildHeaders());
    }

    public void disconnect() {
        this.socket.close();
    }

    public String buildUrl() {
        String apiVersion = getApiVersion();
        // Ensures a slash separates version and session: "v1" becomes "v1/", giving base + "v1/" +
        // session id.
        if (!apiVersion.endsWith("/")) {
            apiVersion = apiVersion + "/";
        }
        return getBaseUrl() + apiVersion + getSessionId();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiVersion() {
        return "v1";
    }

    protected String getUserAgent() {
        // The result is the product prefix, "/", the SDK version, then a parenthesised list of
        // client id, mode, OS name and OS version.
        String modes = providerMode.toString();
        return "company.mpos.android" + '/' + deviceInformation.getSdkInformation().getVersion() +
                " (client: " +
                deviceInformation.getDeviceIdentifier() +
                ", mode: " +
                modes +
                ", os: " +
                deviceInformation.getOperatingSystem().toString() +
                ", version: " +
                deviceInformation.getVersion() +
                ")";
    }
}
