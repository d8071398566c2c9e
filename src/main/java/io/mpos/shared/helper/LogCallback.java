package io.mpos.shared.helper;

/**
 * Receives each new log message.
 */
public interface LogCallback {
    /**
     * Called once for every new log message.
     */
    void newLogMessage(Log.LogMessage message);
}
