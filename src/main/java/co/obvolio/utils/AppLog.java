/*
 * Thin wrappers over android.util.Log at each level that put the calling method's name before the
 * message.
 */
package co.obvolio.utils;

import android.util.Log;

/** The app's log: tag, the method that logs, and the message. */
public class AppLog {

    public static void v(String tag, String method, String msg) {
        // For example v("Tag", "load", "done") logs "load: done" under the tag Tag.
        Log.v(tag, method + ": " + msg);
    }

    public static void d(String tag, String method, String msg) {
        Log.d(tag, method + ": " + msg);
    }

    public static void i(String tag, String method, String msg) {
        Log.i(tag, method + ": " + msg);
    }

    public static void w(String tag, String method, String msg) {
        Log.w(tag, method + ": " + msg);
    }

    public static void e(String tag, String method, String msg) {
        Log.e(tag, method + ": " + msg);
    }
}
