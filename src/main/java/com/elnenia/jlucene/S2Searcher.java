package com.elnenia.jlucene;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.document.LongField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSelector;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.TotalHits;

/**
 * Searcher whose hits carry their _id as the last sort value. BM25 statistics come from
 * S2SearcherThreadLocal where it has them, so that several indexes can be scored as one.
 */
public class S2Searcher extends CachedIndexSearcher {
    // Same as the index sort, so a search in _id order can stop early.
    private static final SortField ID_SORT =
        LongField.newSortField("_id", false, SortedNumericSelector.Type.MIN);
    private static final Sort DEFAULT_SORT = new Sort(ID_SORT);
    private static final Sort SCORE_SORT = new Sort(SortField.FIELD_SCORE, ID_SORT);

    public S2Searcher(IndexReader r) {
        super(r);
    }

    /**
     * The top context.getLimit() hits with their scores. A limit below 1 gives no hits.
     */
    public TopFieldDocs search(Query query, SearchContext context) throws IOException {
        Sort sort = context.getSortType() == SearchContext.SortType.SCORE ? SCORE_SORT : DEFAULT_SORT;
        if (context.getLimit() <= 0) {
            return new TopFieldDocs(new TotalHits(0, TotalHits.Relation.GREATER_THAN_OR_EQUAL_TO),
                new ScoreDoc[0], sort.getSort());
        }
        return search(query, context.getLimit(), sort, true);
    }

    /**
     * The thread's statistics for the field, else this index's own (null when it lacks the field).
     * A null entry means no index had the field, so this one has none either, unless the given
     * statistics do not cover it; then its own keep BM25 working, as it needs collection
     * statistics for every term it scores.
     */
    @Override
    public CollectionStatistics collectionStatistics(String field) throws IOException {
        Map<String, CollectionStatistics> stats = S2SearcherThreadLocal.getCollectionStats();
        CollectionStatistics s = stats == null ? null : stats.get(field);
        return s != null ? s : super.collectionStatistics(field);
    }

    /**
     * The thread's statistics for the term, else this index's own. Lucene asks only for terms this
     * index holds and needs an answer, so a null entry falls back as well.
     */
    @Override
    public TermStatistics termStatistics(Term term, int docFreq, long totalTermFreq) throws IOException {
        Map<Term, TermStatistics> stats = S2SearcherThreadLocal.getTermStats();
        TermStatistics s = stats == null ? null : stats.get(term);
        return s != null ? s : super.termStatistics(term, docFreq, totalTermFreq);
    }
}
