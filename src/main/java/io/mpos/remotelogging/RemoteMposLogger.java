/*
 * Turns log calls into LogMessageDTOs on a LogMessageQueue; open runs the queue on a dedicated
 * single thread, and close asks it to stop.
 */
package io.mpos.remotelogging;

import io.mpos.platform.MposLogger;
import io.mpos.shared.processors.payworks.services.response.dto.LogMessageDTO;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteMposLogger implements MposLogger {

    private ExecutorService executor;
    private LogMessageQueue queue;

    public RemoteMposLogger(LogMessageQueue queue) {
        this.executor = Executors.newSingleThreadExecutor();
        this.queue = queue;
    }

    private String formatStackTrace(Exception e) {
        String result = "";
        if (e != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            result = sw.toString();
        }
        return result;
    }

    @Override
    public void open() {
        executor.execute(queue);
    }

    @Override
    public void close() {
        queue.stop();
        // With QueuedLogWriter, stop enqueues the end marker before shutdown, and shutdown does
        // not interrupt the running task, so messages already queued are still drained.
        executor.shutdown();
    }

    @Override
    public void log(int androidLogPriority, String tag, String message, Exception e) {
        // A null exception adds an empty trace, so message "x" becomes "x\n"; otherwise the full
        // printed stack trace follows the newline.
        final LogMessageDTO msg = new LogMessageDTO(androidLogPriority, tag, message + '\n' + formatStackTrace(e));
        queue.enqueue(msg);
    }
}
