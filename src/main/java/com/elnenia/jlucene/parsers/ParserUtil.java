/*
 * Parses BM25 query strings with Lucene's classic parser, defaulting to the "$" field. Each parsed
 * query is checked twice. First a QueryFieldValidator, which visits the query against the column
 * list, must accept its fields. Then collectBM25Info walks it recursively, accepting only terms,
 * phrases, boolean combinations and boosts of those. As it walks, it can gather the fields and
 * terms used into caller-supplied sets. Any parse error, unknown field or unsupported query shape
 * surfaces as an IOException.
 */
package com.elnenia.jlucene.parsers;

import com.elnenia.jlucene.ColumnInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class ParserUtil {

    public static final String DEFAULT_FIELD = "$";
    /**
     * %s receives the query's toString form.
     */
    private static final String INVALID_BM25_QUERY = "\"%s\" is not a valid TermQuery or PhraseQuery";

    /**
     * Passes null collectors, so the queries are only parsed, field-checked and shape-checked.
     */
    public static List<Query> parseBM25Queries(Analyzer analyzer,
                                          List<ColumnInfo> columnInfoList,
                                          List<String> rawQueries) throws IOException {
        return parseBM25Queries(analyzer, columnInfoList, rawQueries, null, null);
    }

    public static List<Query> parseBM25Queries(Analyzer analyzer,
                                   List<ColumnInfo> columnInfoList,
                                   List<String> rawQueries,
                                   Set<String> parsedFields,
                                   Set<Term> parsedTerms) throws IOException {
        List<Query> queries = new ArrayList<>(rawQueries.size());
        // One parser instance serves all raw queries in order.
        QueryParser queryParser = new QueryParser(DEFAULT_FIELD, analyzer);
        for (String rawQuery : rawQueries) {
            try {
                Query query = queryParser.parse(rawQuery);
                // Validation runs before collection. A query with a bad field therefore adds
                // nothing to the sets, but anything collected from earlier queries stays in them.
                validateFields(query, columnInfoList);
                collectBM25Info(query, columnInfoList, parsedFields, parsedTerms);
                queries.add(query);
            } catch (ParseException e) {
                // Aborts the remaining queries and wraps the classic ParseException in an
                // IOException.
                throw new IOException(e);
            }
        }

        assert queries.size() == rawQueries.size();
        return queries;
    }

    /**
     * The recursion accepts only TermQuery, PhraseQuery, BooleanQuery and BoostQuery nested in
     * those. Anything else, such as "foo*" (a wildcard) or "a~" (a fuzzy query), throws. A
     * BooleanQuery with no clauses passes and collects nothing.
     */
    public static void collectBM25Info(Query query, List<ColumnInfo> columnInfoList, Set<String> parsedFields, Set<Term> parsedTerms) throws IOException {
        if (query instanceof TermQuery termQuery) {
            Term parsedTerm = termQuery.getTerm();
            if (parsedFields != null) {
                parsedFields.add(parsedTerm.field());
            }
            if (parsedTerms != null) {
                parsedTerms.add(parsedTerm);
            }
        } else if (query instanceof PhraseQuery phraseQuery) {
            Term[] phraseTerms = phraseQuery.getTerms();
            // A phrase with no terms has no field to record, so it is rejected.
            if (phraseTerms.length == 0) {
                throw new IOException(INVALID_BM25_QUERY.formatted(query.toString()));
            }

            if (parsedFields != null) {
                // Lucene requires every term of a PhraseQuery to share one field, so the first
                // term's field stands for the whole phrase.
                parsedFields.add(phraseTerms[0].field());
            }
            if (parsedTerms != null) {
                parsedTerms.addAll(Arrays.asList(phraseTerms));
            }
        } else if (query instanceof BooleanQuery booleanQuery) {
            // The occur flag is not checked, so terms under MUST_NOT clauses are collected as
            // well.
            for (BooleanClause clause : booleanQuery.clauses()) {
                collectBM25Info(clause.query(), columnInfoList, parsedFields, parsedTerms);
            }
        } else if (query instanceof BoostQuery boostQuery) {
            collectBM25Info(boostQuery.getQuery(), columnInfoList, parsedFields, parsedTerms);
        } else {
            throw new IOException(INVALID_BM25_QUERY.formatted(query.toString()));
        }
    }

    public static void validateFields(Query query, List<ColumnInfo> columnInfoList) throws IOException {
        // A fresh validator is made per query because it keeps its validity and error reason as
        // state.
        QueryFieldValidator validator = new QueryFieldValidator(columnInfoList);
        query.visit(validator);
        if (!validator.isValid()) {
            throw new IOException(validator.getErrorReason());
        }
    }

}
