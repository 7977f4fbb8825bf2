/*
 * Carries fuzzy-query tuning read from options: how many term expansions to allow, how long an
 * exact prefix must be, and whether a transposition counts as one edit.
 */
package com.elnenia.jlucene.options;

import com.elnenia.mcs.JsonParser;
import com.elnenia.mcs.Option;

import org.json.JSONException;

public class FuzzySearchOptions  implements JsonParser{
    /**
     * The bounds span the whole int range, so they exclude no int value.
     */
    @Option(aliases="fuzzy_max_expansions", min=Integer.MIN_VALUE, max=Integer.MAX_VALUE)
    public int fuzzyMaxExpansions = 50;
    @Option(aliases="fuzzy_prefix_length", min=Integer.MIN_VALUE, max=Integer.MAX_VALUE)
    public int fuzzyPrefixLength = 0;
    @Option(aliases="fuzzy_transpositions")
    public boolean fuzzyTranspositions = true;

    public int getFuzzyMaxExpansions() {
        return fuzzyMaxExpansions;
    }

    public int getFuzzyPrefixLength() {
        return fuzzyPrefixLength;
    }

    public boolean isFuzzyTranspositions() {
        return fuzzyTranspositions;
    }

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error parsing FTS Search OPTIONS: %s".formatted(ex.getMessage());
    }

    @Override
    public JsonParser parseJson(String value) {
        // no custom parse implementation yet
        return null;
    }
}
