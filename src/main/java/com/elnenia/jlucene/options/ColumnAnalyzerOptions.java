/*
 * Holds the analyzer settings for one column mapping and builds that analyzer with null in place
 * of the column information list.
 */
package com.elnenia.jlucene.options;

import com.elnenia.mcs.JsonParser;
import com.elnenia.mcs.Option;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.json.JSONException;

public class ColumnAnalyzerOptions implements JsonParser {
    @Option
    public AnalyzerOptions analyzer;

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error parsing FTS INDEX OPTIONS (mappings): %s".formatted(ex.getMessage());
    }

    @Override
    public JsonParser parseJson(String value) throws Exception {
        return null;
    }

    public Analyzer buildAnalyzer() throws IOException {
        return analyzer.build(null);
    }
}
