package io.mpos.remotelogging;

import io.mpos.shared.processors.payworks.services.response.dto.LogMessageDTO;

/**
 * A queue of log messages that a worker drains (run) until it is stopped.
 */
public interface LogMessageQueue extends Runnable {

    void enqueue(LogMessageDTO logMessageDTO);

    /**
     * Ends the draining that run does; it runs as a Runnable, so a thread calls run.
     */
    void stop();
}
