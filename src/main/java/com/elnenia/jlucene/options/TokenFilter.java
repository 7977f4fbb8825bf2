/*
 * Resolves a token_filters entry to a LuceneTokenFilter through a static key map, which is filled
 * once when the class loads. It then exposes the chosen constant's factory class.
 */
package com.elnenia.jlucene.options;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.TokenFilterFactory;

public class TokenFilter extends AnalysisComponent {
    static final String OPTION_NAME = "token_filters";
    static final HashMap<String, AnalysisComponentEnum> map = new HashMap<>();
    static {
        for (LuceneTokenFilter e : LuceneTokenFilter.values()) {
            map.put(e.name, e);
        }
    }

    public Class<? extends TokenFilterFactory> getTokenFilterFactory() {
        // The cast assumes the component field holds a LuceneTokenFilter; any other component type
        // throws ClassCastException.
        return ((LuceneTokenFilter)component).tokenFilter;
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
