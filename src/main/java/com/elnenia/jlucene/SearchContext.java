package com.elnenia.jlucene;

/**
 * How one search sorts its hits and how many it returns.
 */
public class SearchContext {
    public enum SortType {
        /** By _id, the index sort. */
        DEFAULT,
        /** By score, highest first, then by _id. */
        SCORE,
    }

    private final SortType sortType;
    private final int limit;

    public SearchContext(SortType sortType, int limit) {
        this.sortType = sortType;
        this.limit = limit;
    }

    public SortType getSortType() {
        return sortType;
    }

    public int getLimit() {
        return limit;
    }
}
