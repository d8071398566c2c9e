package io.mpos.remotelogging.connection;

import io.mpos.errors.MposError;

/**
 * Events of a remote logging connection.
 */
public interface RemoteLogListener {

    void onOpen();

    /**
     * Called when the other end answers a keep-alive ping.
     */
    void onPong();

    void onClose();

    void onFailure(MposError error);

    <T> void onMessage(T message);
}
