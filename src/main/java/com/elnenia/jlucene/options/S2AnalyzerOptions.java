/*
 * Builds the built-in analyzer through the parent class, casts the result to S2Analyzer and hands
 * it the column list. If the parent returns any other Analyzer type, the cast throws
 * ClassCastException.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.analysis.S2Analyzer;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

class S2AnalyzerOptions extends BuiltInAnalyzerOptions {

    public S2AnalyzerOptions(AnalyzerType type) {
        super(type);
    }

    @Override
    public Analyzer build(List<ColumnInfo> colInfo) throws IOException {
        S2Analyzer analyzer = (S2Analyzer) super.build(colInfo);
        analyzer.setColumnInfo(colInfo);
        return analyzer;
    }
}
