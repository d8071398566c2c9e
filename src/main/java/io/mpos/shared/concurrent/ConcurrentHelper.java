/*
 * Passes an exception to the process-wide default uncaught exception handler, logging it first,
 * instead of throwing it to the caller.
 */
package io.mpos.shared.concurrent;

import bolts.Task;

import io.mpos.shared.helper.Log;

import java.util.concurrent.Callable;

public class ConcurrentHelper {

    private static final String TAG = "ConcurrentHelper";

    public static void throwUncaughtExceptionOnMainThread(final Exception exception) {
        Task.call(new Callable<Object>() {
            @Override
            public Object call() {
                Log.e(TAG, " Oops. An uncaught exception=" + exception);
                // The thread given to the handler is whichever thread runs the callable that
                // Task.call was handed.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
                        Thread.currentThread(),
                        exception);

                return null;
            }
        });
    }

}
