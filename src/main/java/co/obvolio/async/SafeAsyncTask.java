/*
 * Runs call() on a shared worker pool and moves each callback onto the main thread, blocking the
 * worker until that callback finishes. onPreExecute, call() and onSuccess run in sequence. Because
 * onMain rethrows, a failure in any of them skips the remaining steps and goes to onException, or
 * to onThrowable for a non-Exception throwable. onFinally then runs on the main thread on both
 * paths. Exceptions thrown by onException, onThrowable or onFinally are only logged. cancel has an
 * effect only after execute has stored the Future.
 */
package co.obvolio.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import co.obvolio.utils.AppLog;

/**
 * A task whose call() runs on a background thread while onPreExecute, onSuccess, onException and
 * onFinally run on the main thread, in that order; an exception in any step ends in onException.
 */
public abstract class SafeAsyncTask<T> implements Callable<T> {

    /**
     * A cached pool starts a thread when none is idle and reuses idle ones. It is static, so every
     * task of every subclass shares it.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Null until execute runs, so an earlier cancel returns false.
     */
    private Future<?> future;

    public void execute() {
        future = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    onMain(new Callable<Void>() {
                        public Void call() throws Exception {
                            onPreExecute();
                            return null;
                        }
                    });
                    // Runs on the worker thread. onPreExecute has already finished here, because
                    // onMain waits for it.
                    final T result = SafeAsyncTask.this.call();
                    onMain(new Callable<Void>() {
                        public Void call() throws Exception {
                            onSuccess(result);
                            return null;
                        }
                    });
                } catch (final Exception e) {
                    // runMain rather than onMain, so an exception thrown by onException is logged
                    // instead of escaping the worker's catch block.
                    runMain(new Callable<Void>() {
                        public Void call() {
                            onException(e);
                            return null;
                        }
                    });
                } catch (final Throwable t) {
                    // Reached for Errors thrown on the worker, for example by call(). An Error
                    // raised inside a posted step is not caught by onMain.
                    runMain(new Callable<Void>() {
                        public Void call() {
                            onThrowable(t);
                            return null;
                        }
                    });
                } finally {
                    // Runs after the success path and after either failure path.
                    runMain(new Callable<Void>() {
                        public Void call() {
                            onFinally();
                            return null;
                        }
                    });
                }
            }
        });
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // False when execute has not been called yet.
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    protected void onPreExecute() throws Exception {
    }

    protected void onSuccess(T t) throws Exception {
    }

    protected void onException(Exception e) throws RuntimeException {
        // By default exceptions are routed to onThrowable, which only logs them.
        onThrowable(e);
    }

    protected void onThrowable(Throwable t) throws RuntimeException {
        AppLog.e("SafeAsyncTask", "onThrowable", String.valueOf(t));
    }

    protected void onFinally() {
    }

    /** Runs the step on the main thread, waits for it, and rethrows what it threw. */
    private void onMain(final Callable<Void> step) throws Exception {
        // Already on the main thread: posting the step and then awaiting it would block the very
        // looper that has to run it, so the step runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            step.call();
            return;
        }
        // A one-element array lets the posted runnable hand its exception back, because the
        // anonymous class can only capture final locals.
        final Exception[] thrown = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                try {
                    step.call();
                } catch (Exception e) {
                    thrown[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        // Blocks the worker until the step has run. An interrupt, such as cancel(true), makes
        // await throw InterruptedException to the caller instead.
        done.await();
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    private void runMain(Callable<Void> step) {
        try {
            // Failures are logged and swallowed here, never rethrown.
            onMain(step);
        } catch (Exception e) {
            AppLog.e("SafeAsyncTask", "callback", String.valueOf(e));
        }
    }
}
