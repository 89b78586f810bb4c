package io.jalvato.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Background work of the SDK: a pool for independent tasks, a timer for delayed ones and one
 * thread that runs serial tasks in call order. All threads are daemons.
 */
public class JalvaToExecutor {
    /**
     * Daemon threads don't keep the JVM alive. Every thread is named "jalvato-worker".
     */
    private static final ThreadFactory DAEMON = runnable -> {
        Thread thread = new Thread(runnable, "jalvato-worker");
        thread.setDaemon(true);
        return thread;
    };

    private static final ExecutorService pool = Executors.newCachedThreadPool(DAEMON);
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(DAEMON);
    /**
     * A serial task that blocks holds up every serial task queued after it.
     */
    private static final ExecutorService serial = Executors.newSingleThreadExecutor(DAEMON);

    public static void run(Runnable task) {
        pool.execute(task);
    }

    /**
     * The task leaves the timer thread for the pool, so a long task does not hold up the others.
     */
    public static void runAfterTime(long millis, Runnable task) {
        // The delay is measured from this call, in milliseconds.
        timer.schedule(() -> pool.execute(task), millis, TimeUnit.MILLISECONDS);
    }

    public static void runSerialTask(Runnable task) {
        serial.execute(task);
    }
}
