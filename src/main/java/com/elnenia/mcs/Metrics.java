/*
 * Accumulates server-wide statistics in AtomicLong counters, so request threads can update them
 * without locking. toJSON serializes a snapshot together with the active thread counts the caller
 * passes in. Each counter is read on its own, so the snapshot is not atomic across counters. The
 * overloads that take a function name are empty here and leave the totals untouched.
 */
package com.elnenia.mcs;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Server-wide counters, updated by many threads at once. Durations are sums in milliseconds.
 * The per-function methods are hooks for subclasses and do nothing here.
 */
public class Metrics {
    protected final AtomicLong connections = new AtomicLong();
    protected final AtomicLong waiting = new AtomicLong();
    protected final AtomicLong readCount = new AtomicLong();
    protected final AtomicLong requests = new AtomicLong();
    protected final AtomicLong completed = new AtomicLong();
    protected final AtomicLong errors = new AtomicLong();
    protected final AtomicLong waitDuration = new AtomicLong();
    protected final AtomicLong functionDuration = new AtomicLong();
    protected final AtomicLong executeDuration = new AtomicLong();
    protected final AtomicLong maxThreads = new AtomicLong();
    protected final AtomicLong maxQueueSize = new AtomicLong();

    public Metrics() {
    }

    public void incrementConnections() {
        connections.incrementAndGet();
    }

    public void incrementReadCount(long count) {
        readCount.addAndGet(count);
    }

    // Connections that have sent data but whose request has not started yet; may go down.
    public void incrementWaiting(long count) {
        waiting.addAndGet(count);
    }

    public void updateMaxThreads(int largestPoolSize, int queueSize) {
        // accumulateAndGet with Math::max keeps a high-water mark even when threads race. A
        // smaller value never lowers it, so reporting 8 and then 5 threads leaves 8.
        maxThreads.accumulateAndGet(largestPoolSize, Math::max);
        maxQueueSize.accumulateAndGet(queueSize, Math::max);
    }

    public void incrementRequests() {
        requests.incrementAndGet();
    }

    /**
     * Does not touch the totals; only the overload without a function name counts.
     */
    public void incrementRequests(String function, long readCount, long waitDuration) {
    }

    public void incrementWaitDuration(long duration) {
        waitDuration.addAndGet(duration);
    }

    public void incrementFunctionDuration(long duration) {
        functionDuration.addAndGet(duration);
    }

    public void incrementFunctionDuration(String function, long duration) {
    }

    public void incrementCompleted() {
        completed.incrementAndGet();
    }

    public void incrementCompleted(String function) {
    }

    public void incrementErrors() {
        errors.incrementAndGet();
    }

    public void incrementErrors(String function) {
    }

    public void incrementExecuteDuration(long duration) {
        executeDuration.addAndGet(duration);
    }

    public void incrementExecuteDuration(String function, long duration) {
    }

    /**
     * Thread counts arrive as arguments because no field here holds them. Each key matches its
     * field name.
     */
    public String toJSON(int activeThreads, int activeControlThreads) throws Exception {
        JSONObject json = new JSONObject();
        json.put("connections", connections.get());
        json.put("waiting", waiting.get());
        json.put("readCount", readCount.get());
        json.put("requests", requests.get());
        json.put("completed", completed.get());
        json.put("errors", errors.get());
        json.put("waitDuration", waitDuration.get());
        json.put("functionDuration", functionDuration.get());
        json.put("executeDuration", executeDuration.get());
        json.put("maxThreads", maxThreads.get());
        json.put("maxQueueSize", maxQueueSize.get());
        json.put("activeThreads", activeThreads);
        json.put("activeControlThreads", activeControlThreads);
        // JSONObject does not promise any key order, so readers must look values up by key.
        return json.toString();
    }
}
