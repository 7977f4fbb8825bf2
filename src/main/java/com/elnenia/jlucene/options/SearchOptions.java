/*
 * Holds the options of a search request; each field can be set by its own name or by a short
 * alias. The class turns the limit fields into a SearchContext. A pushdown switches the context to
 * SCORE ordering with pushdownLimit; otherwise the context uses DEFAULT ordering with limit, which
 * starts at 10.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.SearchContext;
import com.elnenia.mcs.Option;

import java.util.List;

public class SearchOptions extends ColumnInfoOptions {
    @Option(aliases = {"so"})
    public FuzzySearchOptions searchOptions;
    @Option(aliases = {"q"})
    public String query = null;
    @Option(aliases = {"bq"})
    public List<String> bm25QueryList = null;
    @Option(aliases = {"l"})
    public int limit = 10;
    /**
     * A value of -1 means no pushdown. getSearchContext() switches to SCORE whenever this field
     * differs from -1, including 0.
     */
    @Option(aliases = {"pl"})
    public int pushdownLimit = -1;
    @Option(aliases = {"po"})
    public int pushdownOrdinal = -1;

    public SearchOptions() {
        this.searchOptions = new FuzzySearchOptions();
    }

    public List<String> getBM25Queries() {
        return this.bm25QueryList;
    }

    public SearchContext getSearchContext() {
        if (pushdownLimit != -1) {
            return new SearchContext(SearchContext.SortType.SCORE, pushdownLimit);
        } else {
            return new SearchContext(SearchContext.SortType.DEFAULT, limit);
        }
    }

    /**
     * With the default values, ordinal 0 gives DEFAULT ordering with limit 10. Ordinal -1 matches
     * the default pushdownOrdinal and gives SCORE ordering with a limit of -1.
     */
    public SearchContext getSearchContext(int queryOrdinal) {
        if (queryOrdinal == pushdownOrdinal) {
            return new SearchContext(SearchContext.SortType.SCORE, pushdownLimit);
        } else {
            return new SearchContext(SearchContext.SortType.DEFAULT, limit);
        }
    }

    public String getQuery() {
        return this.query;
    }

    public FuzzySearchOptions getSearchOptions() {
        return this.searchOptions;
    }
}
