package com.elnenia.jlucene;

import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;

/**
 * Statistics that S2Searcher uses in place of its own index's, for searches on the current
 * thread. Whoever sets them must remove them when done, since request threads are pooled.
 */
public class S2SearcherThreadLocal {
    private record Stats(Map<String, CollectionStatistics> collectionStats,
                         Map<Term, TermStatistics> termStats) {}

    private static final ThreadLocal<Stats> stats = new ThreadLocal<>();

    public static void set(Map<String, CollectionStatistics> collectionStats,
                           Map<Term, TermStatistics> termStats) {
        stats.set(new Stats(collectionStats, termStats));
    }

    public static void remove() {
        stats.remove();
    }

    /** Null when nothing is set on this thread. */
    public static Map<String, CollectionStatistics> getCollectionStats() {
        Stats s = stats.get();
        return s == null ? null : s.collectionStats();
    }

    /** Null when nothing is set on this thread. */
    public static Map<Term, TermStatistics> getTermStats() {
        Stats s = stats.get();
        return s == null ? null : s.termStats();
    }
}
