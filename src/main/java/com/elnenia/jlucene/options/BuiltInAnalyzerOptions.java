/*
 * Builds one of Lucene's stock language analyzers named by an AnalyzerType, optionally replacing
 * its stop words with a user list.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.mcs.JsonParser;
import com.elnenia.mcs.Option;
import com.elnenia.mcs.OptionValidator;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;

public class BuiltInAnalyzerOptions extends AnalyzerOptions implements OptionValidator {
    protected final AnalyzerType type;

    BuiltInAnalyzerOptions(AnalyzerType type) {
        this.type = type;
    }

    /**
     * Null means the analyzer keeps its own default stop words; any list, even an empty one, goes
     * to the CharArraySet constructor.
     */
    @Option(aliases="stopset")
    public List<String> stopSet = null;

    @Override
    public Analyzer build(List<ColumnInfo> colInfo) throws IOException {
        assert this.type != null;

        Analyzer result = null;

        try {
            if (stopSet != null) {
                if (type == AnalyzerType.Korean) {
                    // KoreanAnalyzer has no constructor taking stop words
                    throw new IOException("'korean' analyzer does not support custom stop words");
                }

                // The true flag makes matching ignore case, so "The" is also removed when the list
                // holds "the".
                var stopWords = new CharArraySet(stopSet, true);
                result = type.analyzer.getConstructor(CharArraySet.class).newInstance(stopWords);
            } else {
                result = type.analyzer.getConstructor().newInstance();
            }
        } catch (Exception e) {
            // Missing constructors, constructor failures and the Korean refusal all leave here as
            // an IOException.
            throw new IOException(e);
        }

        return result;
    }

    // no custom parser for BuiltInAnalyzerOptions
    @Override
    public JsonParser parseJson(String value) {
        return null;
    }

    @Override
    public void validate() throws Exception {
        if (this.type == null) {
            throw new IOException("Invalid analyzer configuration");
        }
    }
}
