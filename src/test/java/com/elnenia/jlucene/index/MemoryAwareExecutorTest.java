/*
 * Checks that a task whose memory estimate exceeds the budget waits until running tasks finish and
 * then runs with no other task beside it. Each Job records how many jobs were running when it
 * began, signals that it has started and blocks until released. This lets the test decide exactly
 * when each job finishes.
 */
package com.elnenia.jlucene.index;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

class MemoryAwareExecutorTest {
    /**
     * Number of jobs currently inside call(), shared by all jobs.
     */
    static final AtomicInteger running = new AtomicInteger();

    static class Job extends MemoryAwareExecutor.Task {
        final long estimate;
        final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        /**
         * Value of running when this job began; -1 until then.
         */
        int others = -1;

        Job(long estimate) {
            this.estimate = estimate;
        }

        @Override
        public Void call() throws Exception {
            others = running.getAndIncrement();
            started.countDown();
            release.await();
            running.decrementAndGet();
            return null;
        }

        @Override
        public long getEstimatedMemoryUsage() {
            return estimate;
        }
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void overBudgetTaskWaitsAndRunsAlone() throws Exception {
        var executor = new MemoryAwareExecutor(null, 4, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), 0.5);
        // big's estimate is the JVM's whole max heap, while small and after each estimate 1.
        Job small = new Job(1), big = new Job(Runtime.getRuntime().maxMemory()), after = new Job(1);
        small.submit(executor);
        assertTrue(small.started.await(5, TimeUnit.SECONDS));
        big.submit(executor);
        after.submit(executor);
        // big stays queued as long as small runs.
        assertFalse(big.started.await(300, TimeUnit.MILLISECONDS));
        small.release.countDown();
        assertTrue(big.started.await(5, TimeUnit.SECONDS));
        // Though small, after does not start while big runs.
        assertFalse(after.started.await(300, TimeUnit.MILLISECONDS));
        big.release.countDown();
        after.release.countDown();
        big.waitForTaskCompletion();
        after.waitForTaskCompletion();
        // No other job was running when big began.
        assertEquals(0, big.others);
        executor.shutdown();
    }
}
