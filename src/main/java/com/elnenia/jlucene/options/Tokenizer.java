/*
 * Builds, once at class load, a table from each LuceneTokenizer constant's name to that constant.
 * It hands the table and the option name "tokenizer" to AnalysisComponent through the two
 * overrides, and getTokenizerFactory reads the factory class of the selected component.
 */
package com.elnenia.jlucene.options;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.TokenizerFactory;

public class Tokenizer extends AnalysisComponent {
    static final String OPTION_NAME = "tokenizer";
    static final HashMap<String, AnalysisComponentEnum> map = new HashMap<>();

    static {
        for (LuceneTokenizer e : LuceneTokenizer.values()) {
            map.put(e.name, e);
        }
    }

    public Tokenizer() {
    }

    public Class<? extends TokenizerFactory> getTokenizerFactory() {
        // The cast assumes the selected component is a LuceneTokenizer, which is the only kind of
        // value this class puts into its table.
        return ((LuceneTokenizer) component).tokenizer;
    }

    @Override
    Map<String, AnalysisComponentEnum> getComponentMap() {
        return map;
    }

    @Override
    String getComponentName() {
        return OPTION_NAME;
    }
}
