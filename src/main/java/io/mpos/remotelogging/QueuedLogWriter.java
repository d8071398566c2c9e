/*
 * Decouples log producers from the network: enqueue and stop only add to an unbounded blocking
 * queue. On its own thread, run connects the session, sends each message as JSON in arrival order,
 * and disconnects once it takes the end marker. Messages queued before stop are therefore still
 * sent, and any added after the marker stay unsent.
 */
package io.mpos.remotelogging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.remotelogging.connection.LogSession;
import io.mpos.shared.processors.payworks.services.response.dto.LogMessageDTO;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QueuedLogWriter implements LogMessageQueue {
    private LogSession logSession;
    private BlockingQueue<LogMessageDTO> queue;
    private ObjectMapper objectMapper;
    /**
     * An empty DTO that is matched only by identity as the stop signal, so a real message with
     * equal contents cannot end the loop.
     */
    private LogMessageDTO endMarker;

    public QueuedLogWriter(LogSession logSession) {
        objectMapper = new ObjectMapper();
        queue = new LinkedBlockingQueue<>();
        endMarker = new LogMessageDTO();
        this.logSession = logSession;
    }

    private String serialize(LogMessageDTO message) {
        // If serialization fails, the stack trace is printed and an empty string is sent instead.
        String result = "";
        try {
            result = objectMapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void connect() {
        if (this.logSession != null) {
            this.logSession.connect();
        }
    }

    private void disconnect() {
        if (this.logSession != null) {
            this.logSession.disconnect();
        }
    }

    private void send(LogMessageDTO message) {
        if (this.logSession != null) {
            this.logSession.send(serialize(message));
        }
    }

    @Override
    public void stop() {
        queue.add(endMarker);
    }

    @Override
    public void enqueue(LogMessageDTO logMessageDTO) {
        queue.add(logMessageDTO);
    }

    @Override
    public void run() {

        connect();
        // An interrupt re-sets the thread's flag, and this condition then exits, so an interrupted
        // writer still disconnects but leaves the remaining messages unsent.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                LogMessageDTO logMessageDTO = queue.take();
                if (logMessageDTO != endMarker) {
                    send(logMessageDTO);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                continue;
            }
        }
        disconnect();
    }
}
