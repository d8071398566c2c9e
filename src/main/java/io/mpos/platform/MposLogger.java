package io.mpos.platform;

/**
 * This interface must be implemented to be compatible with
 * {@link LoggingFacade}.
 */
public interface MposLogger {

    /**
     * Logs to the file (or any other logging service).
     * 
     * @param level
     *            Log level (defined by {@link android.util.Log}).
     * @param tag
     *            Tag for the logging entity.
     * @param msg
     *            The message to log.
     * @param tr
     *            Exception information.
     */
    public void log(int level, String tag, String msg, Exception tr);

    /**
     * Opens the connection to the file (or any other logging service). If
     * needed.
     */
    public void open();

    /**
     * Closes the connection to the file (or any other logging service). If
     * needed.
     */
    public void close();

}
