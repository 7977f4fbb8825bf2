/*
 * Top-level full-text index settings: a default analyzer plus optional per-column overrides.
 * buildAnalyzer builds the default, falling back to a plain AnalyzerOptions whose build yields an
 * S2Analyzer bound to the columns. When mappings exist it wraps that default in a
 * PerFieldAnalyzerWrapper, so listed fields use their own analyzer.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.mcs.JsonParser;
import com.elnenia.mcs.Option;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.json.JSONException;

public class FtsIndexOptions implements JsonParser {
    @Option
    public AnalyzerOptions analyzer;
    @Option
    public MappingOptions mappings;

    public AnalyzerOptions getAnalyzerOptions() {
        if (analyzer == null) {
            // A fresh default is made on each call; the field itself stays null.
            return new AnalyzerOptions();
        }
        return analyzer;
    }

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error parsing FTS INDEX OPTIONS: %s".formatted(ex.getMessage());
    }

    @Override
    public JsonParser parseJson(String value) {
        // no custom parse implementation yet
        return null;
    }

    public Analyzer buildAnalyzer(List<ColumnInfo> colInfo) throws IOException {
        var defaultAnalyzer = getAnalyzerOptions().build(colInfo);
        if (mappings == null) {
            return defaultAnalyzer;
        }

        return new PerFieldAnalyzerWrapper(defaultAnalyzer, mappings.getAnalyzerMap(colInfo));
    }
}
