package io.mpos.remotelogging.connection;

import java.util.Map;

/**
 * The connection a log session writes to.
 */
public interface LogSocket {

    /**
     * Opens the connection to url; send and close act on that connection.
     */
    void connect(String url, Map<String, String> headers);

    <T> void send(T message);

    void close();
}
