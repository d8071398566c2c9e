/*
 * Routes every logging call through doLog. doLog drops messages below the current level, clamps
 * the level into TRACE..ERROR and substitutes placeholders for a null or empty tag or text. It
 * then hands a timestamped copy to each registered MposLogger, split into 4000-character pieces,
 * when the level reaches the logcat threshold, and a LogMessage to each registered LogCallback.
 * All state is static: the logger map keyed by name, the callback set, the two thresholds and the
 * debug flag that gates d and t. addOrReplace opens a logger before it receives output, and remove
 * or clear close loggers.
 */
package io.mpos.shared.helper;

import io.mpos.errors.MposError;
import io.mpos.platform.MposLogger;
import io.mpos.specs.helper.EnDecodeHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Centralizes logging and allows to register instances of a {@link LogCallback} which get informed
 * about each logged message. Also it is possible to register multiple instances of a {@link MposLogger}.
 */
public final class Log {

    /**
     * doLog compares levels numerically, so their order matters. The public methods pass at most
     * ERROR, so NEVER as the log level drops every message. NEVER as the logcat threshold stops
     * logger output but still feeds callbacks.
     */
    public static final int TRACE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int NEVER = 7;

    public static final int[] ALL_LEVELS =
            {TRACE, DEBUG, INFO, WARN, ERROR};

    /**
     * Maximum length of one piece handed to the loggers; longer prefixed lines are cut into
     * consecutive pieces of this size.
     */
    private static final int LOGCAT_LINE_MAX_LENGTH = 4000;

    /**
     * Backed by a ConcurrentHashMap, so callbacks may be registered or removed while
     * informCallbacks iterates, without a ConcurrentModificationException.
     */
    private static Set<LogCallback> callbacks = Collections.newSetFromMap(new ConcurrentHashMap<LogCallback, Boolean>());
    private static DateFormat DATE_FORMAT;
    /**
     * Loggers keyed by a caller-chosen name; internalLog writes to every value.
     */
    private static Map<String, MposLogger> LOGGERS;
    /**
     * False until init sets it; while false, d and both t methods discard their messages before
     * doLog.
     */
    private static boolean DEBUG_BUILD;
    /**
     * Messages below this level are dropped entirely, for loggers and callbacks alike.
     */
    private static int LOG_LEVEL;
    /**
     * Minimum level for output to the MposLoggers; messages between LOG_LEVEL and this value still
     * reach callbacks.
     */
    private static int LOG_THIS_AND_ABOVE_TO_LOGCAT;

    static {
        DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
        // Both thresholds start at TRACE, so every level passes until changed.
        LOG_LEVEL = TRACE;
        LOG_THIS_AND_ABOVE_TO_LOGCAT = LOG_LEVEL;
        LOGGERS = new ConcurrentHashMap<String, MposLogger>();
        DEBUG_BUILD = false;
    }

    /**
     * An existing logger under the same key is closed through remove before the new one is opened
     * and stored, so at most one logger per key is open.
     */
    public static void addOrReplace(String key, MposLogger logger) {
        if (key == null || logger == null) {
            throw new IllegalArgumentException("The key/logger cannot be null");
        }
        if (LOGGERS.containsKey(key)) {
            remove(key);
        }
        logger.open();
        LOGGERS.put(key, logger);
    }

    /**
     * Each logger is closed before the map is emptied.
     */
    public static void clear() {
        for (MposLogger logger : LOGGERS.values()) {
            logger.close();
        }
        LOGGERS.clear();
    }

    public static void d(final String tag, final String msg) {
        if (DEBUG_BUILD) {
            doLog(tag, msg, DEBUG);
        }
    }

    protected static void doLog(final String tag, final String msg,
                                int level) {
        doLog(tag, msg, level, null);
    }

    /**
     * The level check runs before clamping. A level of 1 is dropped under the default TRACE
     * threshold, while a level of 9 passes and is logged as ERROR.
     */
    protected static void doLog(final String tag, final String msg,
                                int level, Exception e) {
        if (level < LOG_LEVEL) {
            return;
        }
        if (level < TRACE) {
            level = TRACE;
        }
        if (level > ERROR) {
            level = ERROR;
        }

        String logText = msg;
        String logTag = tag;

        if (logText == null) {
            logText = "<null>";
        }
        if (logTag == null) {
            logTag = "<null>";
        }
        // Runs after the null substitution, so the text is never null here.
        if (logText.length() == 0) {
            logText = "<empty>";
        }
        if (logTag.length() == 0) {
            logTag = "<empty>";
        }

        // Builds "[HH:mm:ss.SSS]: text", adding 16 characters ahead of the text.
        if (level >= LOG_THIS_AND_ABOVE_TO_LOGCAT) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("[");
            logBuilder.append(DATE_FORMAT.format(new Date()));
            logBuilder.append("]");
            logBuilder.append(": ");
            logBuilder.append(logText);

            // The decision uses the bare text length, but the prefixed string is what gets cut. A
            // 9000-character text becomes 9016 characters, loopCount is 2, and pieces [0,4000),
            // [4000,8000) and [8000,9016) are written with the same tag and exception.
            if (logText.length() > LOGCAT_LINE_MAX_LENGTH) {
                String logTextExtSplit = logBuilder.toString();
                int loopCount = logTextExtSplit.length() / LOGCAT_LINE_MAX_LENGTH;
                for (int i = 0; i <= loopCount; i++) {
                    int tmp = (i + 1) * LOGCAT_LINE_MAX_LENGTH;
                    if (tmp >= logTextExtSplit.length()) {
                        internalLog(level, logTag, logTextExtSplit.substring(i * LOGCAT_LINE_MAX_LENGTH), e);
                    } else {
                        internalLog(level, logTag, logTextExtSplit.substring(i * LOGCAT_LINE_MAX_LENGTH, tmp), e);
                    }
                }
            } else {
                internalLog(level, logTag, logBuilder.toString(), e);
            }
        }

        // Callbacks receive the text without the timestamp and with the clamped level, whether or
        // not the logcat threshold let it reach the loggers.
        if (!callbacks.isEmpty()) {
            LogMessage lgmsg = new LogMessage(logTag, logText, level, e);
            informCallbacks(lgmsg);
        }
    }

    public static void e(final String tag, final String msg) {
        doLog(tag, msg, ERROR);
    }

    /**
     * The error is appended through string concatenation, so its toString follows msg directly, or
     * "null" when error is null.
     */
    public static void e(final String tag, final String msg, final MposError error) {
        doLog(tag, msg + error, ERROR);
    }

    public static void e(final String tag, final String msg, final Exception error) {
        doLog(tag, msg, ERROR, error);
    }

    public static int getLogLevel() {
        return LOG_LEVEL;
    }

    public static void i(final String tag, final String msg) {
        doLog(tag, msg, INFO);
    }

    /**
     * An exception from one callback does not stop the others. It is reported at WARN through
     * internalLog rather than doLog, so the report goes only to the loggers and never back to the
     * callbacks.
     */
    private static void informCallbacks(final LogMessage message) {
        for (LogCallback lc : callbacks) {
            try {
                if (lc != null) {
                    lc.newLogMessage(message);
                }
            } catch (Exception e) {
                if (WARN >= LOG_LEVEL && WARN >= LOG_THIS_AND_ABOVE_TO_LOGCAT) {
                    internalLog(WARN, "Log", "The registered LoggerCallback of '" + lc.getClass() + "' has thrown an " +
                            "exception: " + e.getLocalizedMessage(), null);
                }
            }
        }
    }

    /**
     * With a null logger, only the debug flag is set.
     */
    public static void init(String loggingDownTag, MposLogger loggingDown, boolean debugLogging) {
        if (loggingDown != null) {
            addOrReplace(loggingDownTag, loggingDown);
        }
        DEBUG_BUILD = debugLogging;
    }

    private static void internalLog(final int logLvl, final String logTag,
                                    final String logText, final Exception error) {
        for (MposLogger log : LOGGERS.values()) {
            log.log(logLvl, logTag, logText, error);
        }
    }

    /**
     * Null is ignored, and the set keeps one entry per callback.
     */
    public static void registerCallback(LogCallback cb) {
        if (cb != null) {
            callbacks.add(cb);
        }
    }

    /**
     * Removes the logger stored under the key and closes it.
     */
    public static void remove(String key) {
        if (key == null) {
            throw new IllegalArgumentException("The key/logger cannot be null");
        }
        MposLogger logger = LOGGERS.remove(key);
        logger.close();
    }

    public static void setLogLevel(final int lvl) {
        LOG_LEVEL = lvl;
    }

    public static void setLogToLogcatFrom(final int lvl) {
        LOG_THIS_AND_ABOVE_TO_LOGCAT = lvl;
    }

    public static void t(final String tag, final String msg) {
        if (DEBUG_BUILD) {
            doLog(tag, msg, TRACE);
        }
    }

    /**
     * A non-empty buffer is appended in the text form returned by EnDecodeHelper.fromHex.
     */
    public static void t(final String tag, final String msg, final byte[] buffer) {
        if (DEBUG_BUILD) {
            if (buffer == null) {
                doLog(tag, msg + " <null>", TRACE);
            } else if (buffer.length == 0) {
                doLog(tag, msg + " <empty byte array>", TRACE);
            } else {
                doLog(tag, msg + " " + EnDecodeHelper.fromHex(buffer), TRACE);
            }
        }
    }

    public static void unregisterCallback(LogCallback cb) {
        if (cb != null) {
            callbacks.remove(cb);
        }
    }

    public static void w(final String tag, final String msg) {
        doLog(tag, msg, WARN);
    }

    public static void w(final String tag, final String msg, final MposError error) {
        doLog(tag, msg + error, WARN);
    }

    public static void w(final String tag, final String msg, final Exception error) {
        doLog(tag, msg, WARN, error);
    }

    /**
     * Object that will be send to the registered instances of the {@link LogCallback}
     */
    public static class LogMessage {
        /**
         * Filled on the first toString and reused afterwards; all inputs are final, so the cached
         * text stays valid.
         */
        private String mCachedSting = null;
        private final int MAX_LENGTH_TAG = 15;
        /**
         * Level letter, then the tag right-aligned in 15 characters, then the message. WARN, "Net"
         * and "x" give "W/" plus 12 spaces, "Net: x".
         */
        private final String FORMAT_STRING = "%c/%15s: %s";
        private final Exception mException;
        private final String mTag;
        private final String mMsg;
        private final int mLevel;

        /**
         * Private, so only doLog creates messages, always with a non-null tag and text.
         */
        private LogMessage(final String tag, final String msg, final int level, final Exception error) {
            mTag = tag;
            mMsg = msg;
            mLevel = level;
            mException = error;
        }

        /**
         * @return the java exception;
         */
        public Exception getException() {
            return mException;
        }

        /**
         * Returns an empty string when there is no exception, otherwise the full printed stack
         * trace.
         */
        public String getExceptionStackTraceAsString() {
            if (mException == null) {
                return "";
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            mException.printStackTrace(pw);
            return sw.toString();
        }
        /**
         * @return log level
         */
        public int getLevel() {
            return mLevel;
        }

        /**
         * @return the log message
         */
        public String getMsg() {
            return mMsg;
        }

        /**
         * @return the log tag
         */
        public String getTag() {
            return mTag;
        }

        @Override
        public String toString() {
            if (mCachedSting == null) {
                char type = ' ';
                // doLog clamps levels into TRACE..ERROR, so one of these cases matches; any other
                // value would leave a blank letter.
                switch (mLevel) {
                    case TRACE: {
                        type = 'T';
                        break;
                    }
                    case DEBUG: {
                        type = 'D';
                        break;
                    }
                    case INFO: {
                        type = 'I';
                        break;
                    }
                    case WARN: {
                        type = 'W';
                        break;
                    }
                    case ERROR: {
                        type = 'E';
                        break;
                    }
                }

                // %15s only pads, so longer tags are cut to their first 15 characters to keep the
                // column width.
                if (mTag.length() > MAX_LENGTH_TAG) {
                    mCachedSting =  String.format(FORMAT_STRING, type, mTag.substring(0, MAX_LENGTH_TAG), mMsg);
                } else {
                    mCachedSting =  String.format(FORMAT_STRING, type, mTag, mMsg);
                }
            }
            return mCachedSting;
        }
    }
}
