/*
 * Extends Lucene's classic query parser in two ways. Range queries on fields whose index attribute
 * marks them numeric become DoublePoint ranges, and wrapping both bounds in "$" forces a textual
 * range. Fuzzy queries take their prefix length, expansion limit and transposition flag from a
 * FuzzySearchOptions object. The IndexReader given at construction is read on every range query to
 * look up that attribute, so it has to stay open while parsing. setSearchOptions must be called
 * before parse for its values to affect fuzzy terms.
 */
package com.elnenia.jlucene.parsers;

import com.elnenia.jlucene.options.FuzzySearchOptions;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

public class CustomParamQueryParser extends QueryParser {

    /**
     * Field attribute read from the merged field infos. "n" selects a DoublePoint range, while "s"
     * or a missing attribute keeps the textual range.
     */
    public static final String RANGETYPE_ATTR_NAME = "s2_rangetype";
    public static final String RANGETYPE_VALUE_STRING = "s";
    public static final String RANGETYPE_VALUE_NUMERIC = "n";

    /**
     * Defaults to a fresh FuzzySearchOptions until setSearchOptions replaces it, and only
     * getFuzzyQuery reads it.
     */
    protected FuzzySearchOptions options = new FuzzySearchOptions();
    private IndexReader reader;

    public CustomParamQueryParser(Analyzer analyzer,
                                  IndexReader reader) {
        // "$" is the default field for unqualified terms, the same value as
        // ParserUtil.DEFAULT_FIELD.
        super("$", analyzer);
        this.reader = reader;
    }

    /** 
     * Returns true if both s1 and s2 start and end with symbol, false otherwise
     * @param symbol
     * @param s1
     * @param s2
     * @return
     */
    private boolean boundsWrappedBy(String symbol, String s1, String s2) {
        return s1 != null && s2 != null && s1.startsWith(symbol) && s1.endsWith(symbol) && 
            s2.startsWith(symbol) && s2.endsWith(symbol);
    }

    @Override
        protected Query getRangeQuery(String field, String part1, String part2,
                boolean startInclusive, boolean endInclusive) throws ParseException {

            // Strip the "$" wrapping if both bounds have it; this forces a lexical range
            boolean forceLex = boundsWrappedBy("$", part1, part2);
            if (forceLex) {
                // For example, "[$10$ TO $20$]" becomes the bounds "10" and "20". They still parse
                // as numbers, but forceLex keeps the textual range.
                part1 = part1.substring(1, part1.length()-1);
                part2 = part2.substring(1, part2.length()-1);
            }

            Double part1Numeric = null;
            Double part2Numeric = null; 
            boolean isNumeric = false;

            // Both bounds must parse; if only part1 parses, isNumeric stays false and the textual
            // range is used. An open bound ("*", passed as null) is an infinite one.
            try {
                part1Numeric = part1 == null ? Double.NEGATIVE_INFINITY : Double.parseDouble(part1);
                part2Numeric = part2 == null ? Double.POSITIVE_INFINITY : Double.parseDouble(part2);
                isNumeric = true;
            } catch (NumberFormatException e) { }

            if (!forceLex && isNumeric) {
                assert part1Numeric != null;
                assert part2Numeric != null;

                // Merges field infos across every segment of the reader. A field absent from the
                // index gives null, and the code then falls through to the textual range.
                FieldInfo fi = FieldInfos.getMergedFieldInfos(reader).fieldInfo(field);

                if (fi != null) {
                    String rangeType = fi.getAttribute(RANGETYPE_ATTR_NAME);

                    if (rangeType != null) {
                        if (rangeType.equals(RANGETYPE_VALUE_NUMERIC)) {
                            // DoublePoint.newRangeQuery is inclusive at both ends, so exclusive
                            // bounds are narrowed by one ulp. For example, "{1 TO 5}" becomes
                            // [nextUp(1.0), nextDown(5.0)], and an open lower bound becomes
                            // nextUp(-Infinity), which is -Double.MAX_VALUE.
                            return DoublePoint.newRangeQuery(
                                    field,
                                    // Adjust our bounds to match up semantics with
                                    // the parsing fed into newRangeQuery, 
                                    // since Lucene native query parser does that
                                    startInclusive ? part1Numeric : Math.nextUp(part1Numeric),
                                    endInclusive ? part2Numeric : Math.nextDown(part2Numeric));
                        } else {
                            assert rangeType.equals(RANGETYPE_VALUE_STRING);
                        }
                    }
                }
            }

            // Classic textual range over the bounds, which have already been stripped of any "$"
            // wrapping.
            return super.getRangeQuery(field, part1, part2, startInclusive, endInclusive);
        }
    @Override
        protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
            // Runs the analyzer's normalization for this field, without tokenizing, so the fuzzy
            // term is compared in the same normalized form as indexed terms.
            BytesRef normalized = getAnalyzer().normalize(field, termStr);
            Term term = new Term(field, normalized);
            String termText = term.text();
            // A similarity of 1 or more is taken as an edit count. A fraction is scaled by the
            // term's length in code points. For example, "~0.5" on a four-code-point term gives (1
            // - 0.5) * 4 = 2 edits. Both are capped at Lucene's maximum supported distance.
            int maxEdits = FuzzyQuery.floatToEdits(minSimilarity,
                    termText.codePointCount(0, termText.length()));
            return new FuzzyQuery(term, maxEdits, options.getFuzzyPrefixLength(), options.getFuzzyMaxExpansions(), options.isFuzzyTranspositions());
        }

    /**
     * Replaces the shared reference rather than copying it, so later changes to the passed object
     * show up in subsequent fuzzy queries.
     */
    public void setSearchOptions(FuzzySearchOptions ftsOptions) {
        this.options = ftsOptions;
    }
}
