/*
 * Lists the char filters a custom analyzer may use, each pairing its lookup name with a Lucene
 * CharFilterFactory class; CharFilter builds its name map from these constants.
 */
package com.elnenia.jlucene.options;

import org.apache.lucene.analysis.CharFilterFactory;
import org.apache.lucene.analysis.charfilter.HTMLStripCharFilterFactory;
import org.apache.lucene.analysis.cjk.CJKWidthCharFilterFactory;
import org.apache.lucene.analysis.fa.PersianCharFilterFactory;
import org.apache.lucene.analysis.pattern.PatternReplaceCharFilterFactory;

// List of supported char filters for text analysis.
enum LuceneCharFilter implements AnalysisComponentEnum {
    Persian("persian", PersianCharFilterFactory.class),
    CJKWidth("cjk_width", CJKWidthCharFilterFactory.class),
    HTMLStrip("html_strip", HTMLStripCharFilterFactory.class),
    PatternReplace("pattern_replace", PatternReplaceCharFilterFactory.class);

    final String name;
    /**
     * Passed with the parsed params to the CustomAnalyzer builder, which constructs the factory.
     */
    final Class<? extends CharFilterFactory> charFilter;

    LuceneCharFilter(String name, Class<? extends CharFilterFactory> charFilter) {
        this.name = name;
        this.charFilter = charFilter;
    }

    @Override
    public String getName() {
        return name;
    }
    @Override
    public boolean isBlockedParam(String param) { return false; }
}
