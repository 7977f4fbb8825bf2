package com.elnenia.jlucene.options;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.CharFilterFactory;

//
// Char filters define a set of transformations applied before tokenization,
// and resemble Lucene's CharFilterFactories (see the factory method addCharFilter).
// Each char filter is defined by a text key naming the char filter factory,
// and a dict of args for that CharFilterFactory that is forwarded untouched.
//
// For a full list of the supported char filters, see `LuceneCharFilter`.
//
public class CharFilter extends AnalysisComponent {
    static final String OPTION_NAME = "char_filters";
    /**
     * Keyed by the char filter's name, e.g. "pattern_replace". Filled once from LuceneCharFilter.
     */
    static final HashMap<String, AnalysisComponentEnum> map = new HashMap<>();

    static {
        for (var ft : LuceneCharFilter.values()) {
            map.put(ft.name, ft);
        }
    }

    /**
     * The cast holds because the map holds only LuceneCharFilter values. If no parse has
     * succeeded, component is null and this throws NullPointerException.
     */
    public Class<? extends CharFilterFactory> getCharFilterFactory() {
        return ((LuceneCharFilter)component).charFilter;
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
