/*
 * Holds a point-in-time snapshot of a Guava cache's statistics, together with two byte totals, as
 * plain public fields.
 */
package com.elnenia.jlucene;

import com.google.common.cache.CacheStats;

public class CacheMetrics {
    public long requestCount;
    public long hitCount;
    public double hitRate;
    public long loadCount;
    public long missCount;
    public double missRate;
    public long evictionCount;
    public long indexFilesInMemorySize;
    public long indexFilesTempFileSize;

    public CacheMetrics() {}

    /**
     * Copies each value once at construction, so later cache activity does not change this object;
     * the two sizes are taken as the caller gives them.
     */
    public CacheMetrics(CacheStats stats, long indexFilesInMemorySize, long indexFilesTempFileSize) {
        this.requestCount = stats.requestCount();
        this.hitCount = stats.hitCount();
        this.hitRate = stats.hitRate();
        this.loadCount = stats.loadCount();
        this.missCount = stats.missCount();
        this.missRate = stats.missRate();
        this.evictionCount = stats.evictionCount();
        this.indexFilesInMemorySize = indexFilesInMemorySize;
        this.indexFilesTempFileSize = indexFilesTempFileSize;
    }

}
