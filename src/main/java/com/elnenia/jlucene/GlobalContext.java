/*
 * Holds the process-wide cache settings and the shared caches used for search. The constructor
 * reads each limit from a global property, using the field's initial value as the fallback, and
 * then builds the searcher cache, the stats cache and the indexing service from those values.
 * Callers get searchers and collection or term statistics through thin methods that forward to the
 * two caches. The last-clean time and the clean interval are exposed for the periodic cache clean.
 */
package com.elnenia.jlucene;

import com.elnenia.jlucene.index.IndexingService;
import com.elnenia.mcs.InputChannel;
import com.elnenia.mcs.Util;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;

public class GlobalContext {

    // max index cache size
    static final String maxIndexCacheKey = "S2_JLUCENE_MAX_INDEX_CACHE";
    /**
     * Initial values here are passed as the fallbacks to the property lookups in the constructor,
     * so they apply only when no property overrides them.
     */
    private int maxIndexCache = 1024;
    static final String indexCacheDurationKey = "S2_JLUCENE_INDEX_CACHE_DURATION";
    private Duration indexCacheDuration = Duration.ofSeconds(120);

    static final String maxIndexCacheInMemoryKey = "S2_JLUCENE_MAX_INDEX_CACHE_IN_MEMORY";
    private int maxIndexCacheInMemory = 20;

    // max stats cache sizes
    static final String maxStatsCacheKey = "S2_JLUCENE_MAX_STATS_CACHE";
    private int maxStatsCache = 128;
    static final String statsCacheDurationKey = "S2_JLUCENE_STATS_CACHE_DURATION";
    private Duration statsCacheDuration = Duration.ofSeconds(120);
    static final String maxTermsStatsCacheKey = "S2_JLUCENE_MAX_TERMS_STATS_CACHE";
    private int maxTermsStatsCache = 4096;

    IndexSearcherCache indexSearcherCache;

    /**
     * Cache clean is done on the selector thread periodically.
     */
    Duration cacheCleanDuration = Duration.ofSeconds(60);
    /**
     * Kept atomic so the last-clean time can be read and updated from different threads without a
     * lock.
     */
    AtomicLong lastCacheClean = new AtomicLong();
    StatsCache statsCache;
    IndexingService indexingService;

    /**
     * Builds a new snapshot on each call from the searcher cache's stats and its in-memory and
     * temp-file sizes, so two calls may return different numbers.
     */
    CacheMetrics getCacheMetrics() {
        return new CacheMetrics(
            indexSearcherCache.stats(),
            indexSearcherCache.getIndexFilesInMemorySize(),
            indexSearcherCache.getIndexFilesTempFileSize()
        );
    }

    public GlobalContext(FileHandler fileHandler, Logger logger, boolean isTest) {

        // All limits must be read before the caches are built below, because the caches receive
        // the values themselves; changing a property after construction does not affect them.
        maxIndexCache = Util.getGlobalPropertyAsInt(maxIndexCacheKey, maxIndexCache, isTest);
        indexCacheDuration = Util.getGlobalPropertyAsDuration(indexCacheDurationKey, indexCacheDuration, isTest);
        maxIndexCacheInMemory = Util.getGlobalPropertyAsInt(maxIndexCacheInMemoryKey, maxIndexCacheInMemory, isTest);

        maxStatsCache = Util.getGlobalPropertyAsInt(maxStatsCacheKey, maxStatsCache, isTest);
        statsCacheDuration = Util.getGlobalPropertyAsDuration(statsCacheDurationKey, statsCacheDuration, isTest);
        maxTermsStatsCache = Util.getGlobalPropertyAsInt(maxTermsStatsCacheKey, maxTermsStatsCache, isTest);

        indexSearcherCache = new IndexSearcherCache(logger, maxIndexCache, indexCacheDuration, maxIndexCacheInMemory);
        statsCache = new StatsCache(logger, maxStatsCache, maxTermsStatsCache, statsCacheDuration);
        indexingService = new IndexingService(fileHandler, isTest);
    }

    public IndexingService getIndexingService() {
        return indexingService;
    }

    public long getLastCacheClean() {
        return lastCacheClean.get();
    }

    public void setLastCacheClean(long time) {
        lastCacheClean.set(time);
    }

    /**
     * Converts the interval to milliseconds, so the default of 60 seconds is returned as 60000.
     */
    public long getCacheCleanDuration() {
        return cacheCleanDuration.toMillis();
    }

    /**
     * Passes shouldCacheIndex through unchanged and lets any IOException from the cache reach the
     * caller.
     */
    public CachedIndexSearcher getSearcher(InputChannel inputChannel, boolean shouldCacheIndex) throws IOException {
        return indexSearcherCache.getSearcher(inputChannel, shouldCacheIndex);
    }

    public CollectionStatistics getCollectionStatistics(CachedIndexSearcher indexSearcher, String field) throws IOException{
        return statsCache.getCollectionStats(indexSearcher, field);
    }

    /**
     * Unlike the methods that take a searcher, the cached variants identify the index by its input
     * channel.
     */
    public StatsCache.CachedCollectionStatistics cachedCollectionStatistics(InputChannel inputChannel, String field) throws IOException{
        return statsCache.cachedCollectionStatistics(inputChannel, field);
    }

    public TermStatistics getTermStatistics(CachedIndexSearcher indexSearcher, Term term) throws IOException{
        return statsCache.getTermStats(indexSearcher, term);
    }
    
    public StatsCache.CachedTermStatistics cachedTermStatistics(InputChannel inputChannel, Term term) throws IOException{
        return statsCache.cachedTermStatistics(inputChannel, term);
    }
}
