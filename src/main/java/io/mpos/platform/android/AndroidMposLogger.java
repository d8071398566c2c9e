/*
 * Forwards SDK log calls to android.util.Log by priority; open and close are no-ops.
 */
package io.mpos.platform.android;

import android.util.Log;

import io.mpos.platform.MposLogger;

public class AndroidMposLogger implements MposLogger {

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void log(int androidLogPriority, String tag, String message, Exception e) {
        // ASSERT and any unknown priority are dropped; the exception is passed on only for ERROR
        // and WARN, and the other levels discard it.
        switch(androidLogPriority) {
        case Log.ASSERT:
            break;
        case Log.DEBUG:
            android.util.Log.d(tag, message);
            break;
        case Log.ERROR:
            android.util.Log.e(tag, message, e);
            break;
        case Log.INFO:
            android.util.Log.i(tag, message);
            break;
        case Log.VERBOSE:
            android.util.Log.v(tag, message);
            break;
        case Log.WARN:
            android.util.Log.w(tag, message, e);
            break;
        }
    }
}
