package com.elnenia.jlucene;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.elnenia.mcs.InputChannel;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermStates;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;

/**
 * Keeps the BM25 statistics of each index, by the index's id: collection statistics per field and
 * term statistics per term. At most maxIndexes indexes are kept, each dropped after the duration
 * without use, and at most maxTermsPerIndex fields and terms per index. Statistics that do not
 * exist are kept too, as a null inside the wrapper (Guava caches cannot hold null).
 */
public class StatsCache {
    public static class CachedCollectionStatistics {
        public final CollectionStatistics stats;

        public CachedCollectionStatistics(CollectionStatistics stats) {
            this.stats = stats;
        }

        public boolean isNull() {
            return stats == null;
        }
    }

    public static class CachedTermStatistics {
        public final TermStatistics stats;

        public CachedTermStatistics(TermStatistics stats) {
            this.stats = stats;
        }

        public boolean isNull() {
            return stats == null;
        }
    }

    /** The statistics of one index. */
    private static class IndexStats {
        final Cache<String, CachedCollectionStatistics> collectionStats;
        final Cache<Term, CachedTermStatistics> termStats;

        IndexStats(int maxTerms) {
            collectionStats = CacheBuilder.newBuilder().maximumSize(maxTerms).build();
            termStats = CacheBuilder.newBuilder().maximumSize(maxTerms).build();
        }
    }

    private final Logger logger;
    private final int maxTermsPerIndex;
    private final Cache<String, IndexStats> cache;

    public StatsCache(Logger logger, int maxIndexes, int maxTermsPerIndex, Duration expireAfterAccess) {
        this.logger = logger;
        this.maxTermsPerIndex = maxTermsPerIndex;
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxIndexes)
                .expireAfterAccess(expireAfterAccess.toSeconds(), TimeUnit.SECONDS)
                .build();
    }

    /** Computes and keeps the statistics on a miss; null when the index has none for the field. */
    public CollectionStatistics getCollectionStats(CachedIndexSearcher searcher, String field) throws IOException {
        String id = searcher.getInputChannel().getId();
        // Without an id nothing can be kept.
        if (id == null) {
            return searcher.collectionStatistics(field);
        }
        try {
            return indexStats(id).collectionStats.get(field,
                () -> new CachedCollectionStatistics(searcher.collectionStatistics(field))).stats;
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        }
    }

    /** Computes and keeps the statistics on a miss; null when the index does not hold the term. */
    public TermStatistics getTermStats(CachedIndexSearcher searcher, Term term) throws IOException {
        String id = searcher.getInputChannel().getId();
        if (id == null) {
            return termStats(searcher, term);
        }
        try {
            return indexStats(id).termStats.get(term,
                () -> new CachedTermStatistics(termStats(searcher, term))).stats;
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        }
    }

    /** From the cache only: null when not cached. */
    public CachedCollectionStatistics cachedCollectionStatistics(InputChannel inputChannel, String field) {
        IndexStats stats = cachedIndexStats(inputChannel);
        return stats == null ? null : stats.collectionStats.getIfPresent(field);
    }

    /** From the cache only: null when not cached. */
    public CachedTermStatistics cachedTermStatistics(InputChannel inputChannel, Term term) {
        IndexStats stats = cachedIndexStats(inputChannel);
        return stats == null ? null : stats.termStats.getIfPresent(term);
    }

    /** Runs pending expirations. */
    public void cleanUp() {
        cache.cleanUp();
    }

    private IndexStats indexStats(String id) throws ExecutionException {
        return cache.get(id, () -> {
            logger.fine("Caching statistics for " + id);
            return new IndexStats(maxTermsPerIndex);
        });
    }

    private static TermStatistics termStats(CachedIndexSearcher searcher, Term term) throws IOException {
        TermStates states = TermStates.build(searcher, term, true);
        // TermStatistics cannot hold a docFreq of 0.
        return states.docFreq() == 0
            ? null
            : searcher.termStatistics(term, states.docFreq(), states.totalTermFreq());
    }

    private IndexStats cachedIndexStats(InputChannel inputChannel) {
        String id = inputChannel.getId();
        return id == null ? null : cache.getIfPresent(id);
    }
}
