/*
 * Accumulates per-function counters and summed values in atomic longs, so concurrent threads can
 * update them without locking, while the increment methods stay protected to this package and
 * subclasses.
 */
package com.elnenia.jlucene;

import java.util.concurrent.atomic.AtomicLong;

public class FunctionMetrics {
    public AtomicLong requests = new AtomicLong(0);
    public AtomicLong completed = new AtomicLong(0);
    public AtomicLong errors = new AtomicLong(0);
    public AtomicLong readCount = new AtomicLong();
    public AtomicLong waitDuration = new AtomicLong();
    public AtomicLong functionDuration = new AtomicLong();
    public AtomicLong executeDuration = new AtomicLong();

    protected void incrementRequests() {
        requests.incrementAndGet();
    }
    protected void incrementCompleted() {
        completed.incrementAndGet();
    }
    protected void incrementErrors() {
        errors.incrementAndGet();
    }
    /**
     * Adds the given amount rather than one; a negative argument would lower the total.
     */
    protected void incrementReadCount(long readCount) {
        this.readCount.addAndGet(readCount);
    }
    protected void incrementWaitDuration(long waitDuration) {
        this.waitDuration.addAndGet(waitDuration);
    }
    protected void incrementExecuteDuration(long executeDuration) {
        this.executeDuration.addAndGet(executeDuration);
    }
    protected void incrementFunctionDuration(long functionDuration) {
        this.functionDuration.addAndGet(functionDuration);
    }
}
