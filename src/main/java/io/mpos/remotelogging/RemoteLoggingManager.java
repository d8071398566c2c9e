/*
 * Wires remote logging together: an OkHttp client backs a WebSocket socket, a LogSession wraps
 * that socket, a QueuedLogWriter drains into the session, and a RemoteMposLogger fills the writer.
 * start registers that logger with the shared Log under one fixed key, and stop removes it, so
 * repeated starts replace the entry rather than add another.
 */
package io.mpos.remotelogging;

import com.squareup.okhttp.OkHttpClient;

import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.remotelogging.connection.LogSession;
import io.mpos.remotelogging.connection.RemoteLogListener;
import io.mpos.remotelogging.connection.WebSocketLogSocket;
import io.mpos.shared.helper.Log;

public class RemoteLoggingManager {
    private RemoteMposLogger logger;

    /**
     * Field initializers run before the constructor body, so this listener already exists when it
     * is handed to WebSocketLogSocket; it only writes debug logs and ignores pongs and messages.
     */
    private RemoteLogListener listener = new RemoteLogListener() {
        @Override
        public void onOpen() {
            Log.d("RemoteLoggingManager", "onOpen");
        }

        @Override
        public void onPong() {

        }

        @Override
        public void onClose() {
            Log.d("RemoteLoggingManager", "onClose");
        }

        @Override
        public void onFailure(MposError error) {
            Log.d("RemoteLoggingManager", "onFailure:" + error.getInfo());
        }

        @Override
        public <T> void onMessage(T message) {

        }
    };

    public RemoteLoggingManager(String sessionId, String username, DeviceInformation deviceInformation, ProviderOptions options) {
        OkHttpClient client = new OkHttpClient();
        WebSocketLogSocket logSocket = new WebSocketLogSocket(client, listener);
        LogSession logSession = new LogSession(sessionId, username, deviceInformation, options, logSocket);
        QueuedLogWriter queuedLogWriter = new QueuedLogWriter(logSession);

        this.logger = new RemoteMposLogger(queuedLogWriter);
    }

    public void start() {
        Log.addOrReplace("REMOTE_LOGGER", this.logger);
    }

    public void stop() {
        Log.remove("REMOTE_LOGGER");
    }
}
