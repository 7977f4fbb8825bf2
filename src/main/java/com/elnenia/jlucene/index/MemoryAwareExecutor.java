package com.elnenia.jlucene.index;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * A thread pool that starts a Task only while the memory estimates of the running tasks plus its
 * own stay within a fraction of the maximum heap; a task always starts when nothing else runs.
 * Tasks that do not fit wait in a pending queue and start in submission order as running tasks
 * finish, so submit never blocks the caller (merge tasks submit from pool threads).
 */
public class MemoryAwareExecutor extends ThreadPoolExecutor {
    static final Logger logger = Logger.getLogger(MemoryAwareExecutor.class.getName());

    /**
     * A unit of work with a memory estimate. Submit it with submit(executor), never through the
     * executor's own submit or execute, which would bypass the memory check.
     */
    public abstract static class Task implements Callable<Void> {
        private FutureTask<Void> future;
        // Taken once at submit, so the same amount is added and released.
        private long estimate;

        public void submit(MemoryAwareExecutor executor) {
            future = new FutureTask<>(this);
            estimate = Math.max(0, getEstimatedMemoryUsage());
            executor.admit(this);
        }

        /**
         * Waits until call() has finished. Call it only after submit.
         */
        public void waitForTaskCompletion() throws IOException {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for a task");
            } catch (ExecutionException e) {
                throw new IOException(e.getCause());
            }
        }

        public abstract long getEstimatedMemoryUsage();
    }

    private final long memoryLimit;
    // Guarded by this: the waiting tasks, and the count and estimates of the tasks handed to the
    // pool and not yet finished.
    private final ArrayDeque<Task> pending = new ArrayDeque<>();
    private int runningTasks = 0;
    private long runningMemory = 0;

    public MemoryAwareExecutor(FileHandler loggingFileHandler, int corePoolSize, int maximumPoolSize,
                               long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
                               double maxHeapFraction) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        if (loggingFileHandler != null) {
            logger.addHandler(loggingFileHandler);
        }
        memoryLimit = (long) (maxHeapFraction * Runtime.getRuntime().maxMemory());
    }

    private synchronized void admit(Task task) {
        pending.add(task);
        startPending();
    }

    private synchronized void finished(Task task) {
        runningTasks--;
        runningMemory -= task.estimate;
        startPending();
    }

    // Caller holds the lock. Starts pending tasks in order while the head fits.
    private void startPending() {
        Task task;
        while ((task = pending.peek()) != null) {
            if (runningTasks > 0 && runningMemory + task.estimate > memoryLimit) {
                return;
            }
            pending.poll();
            runningTasks++;
            runningMemory += task.estimate;
            Task started = task;
            execute(() -> {
                try {
                    started.future.run();
                } finally {
                    finished(started);
                }
            });
        }
    }
}
