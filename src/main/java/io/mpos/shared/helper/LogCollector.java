/*
 * Acts as a LogCallback that keeps the newest messages at or above a threshold level in a bounded
 * first-in-first-out list, dropping the oldest when the bound is exceeded. getPrintableLogFile
 * joins a snapshot of them, one LogMessage.toString per line.
 */
package io.mpos.shared.helper;

import java.util.LinkedList;

/**
 * Can be used to collect and store log messages.
 * You can define the max size and threshold of collected messages
 */
public class LogCollector implements LogCallback {

    public static final int DEFAULT_MAX_LOG_SIZE = 100;
    private LinkedList<Log.LogMessage> mLogMessages = new LinkedList<Log.LogMessage>();
    private int mMaxLogSize;
    private int mLogThreshold;

    public LogCollector(int maxLogSize, int logThreshold) {
        // A zero or negative size falls back to 100 entries.
        this.mMaxLogSize = maxLogSize > 0 ? maxLogSize : DEFAULT_MAX_LOG_SIZE;
        this.mLogThreshold = logThreshold;
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public LinkedList<Log.LogMessage> getLogMessages() {
        return mLogMessages;
    }

    public synchronized String getPrintableLogFile() {
        // Works on a clone, so pollFirst consumes only the copy and the stored messages stay
        // intact.
        LinkedList<Log.LogMessage> stringIterable = (LinkedList<Log.LogMessage>) mLogMessages.clone();
        StringBuilder stringBuilder = new StringBuilder();
        int size = stringIterable.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                stringBuilder.append('\n');
            }
            stringBuilder.append(stringIterable.pollFirst().toString());
        }
        return stringBuilder.toString();
    }

    @Override
    public synchronized void newLogMessage(Log.LogMessage logMessage) {
        if (logMessage.getLevel() >= mLogThreshold) {
            mLogMessages.add(logMessage);

            // Removing one message after each add keeps the size at most mMaxLogSize.
            if (mLogMessages.size() > mMaxLogSize) {
                mLogMessages.removeFirst();
            }
        }
    }
}
