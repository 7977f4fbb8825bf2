package com.elnenia.jlucene;

import com.elnenia.jlucene.options.SearchOptions;

import java.io.DataOutput;
import java.io.IOException;

import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopFieldDocs;

/**
 * The hits of one or more searches: int64 result-set count; per set int64 hit count, then per hit
 * int64 _id and float64 score.
 */
public class SearchResponse {
    private final TopFieldDocs[] results;

    public SearchResponse(TopFieldDocs result) {
        this(new TopFieldDocs[]{result});
    }

    public SearchResponse(TopFieldDocs[] results) {
        this.results = results;
    }

    public void write(DataOutput out, SearchOptions options) throws IOException {
        out.writeLong(results.length);
        for (TopFieldDocs docs : results) {
            out.writeLong(docs.scoreDocs.length);
            for (ScoreDoc hit : docs.scoreDocs) {
                // S2Searcher sorts by _id last, so it is the last sort value.
                Object[] fields = ((FieldDoc) hit).fields;
                out.writeLong((Long) fields[fields.length - 1]);
                out.writeDouble(hit.score);
            }
        }
    }
}
