/*
 * Assembles a Lucene CustomAnalyzer from parsed tokenizer, token filter and char filter
 * components, each bringing its factory class and string parameters. validate must pass before
 * build, since build relies on a tokenizer being set. Each component's failure is rethrown as an
 * IOException naming the option group, the component's name and the underlying message.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.mcs.JsonParser;
import com.elnenia.mcs.Option;
import com.elnenia.mcs.OptionValidator;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.custom.CustomAnalyzer;

//
// A custom analyzer can be created by directly mapping to the Lucene CustomAnalyzer
//
public class CustomAnalyzerOptions extends AnalyzerOptions implements OptionValidator {
    @Option(aliases="tokenizer")
    public Tokenizer tokenizer = null;
    /**
     * Filters are added in array order, which is the order the analyzer applies them.
     */
    @Option(aliases="token_filters")
    public TokenFilter[] tokenFilters = null;
    /**
     * Applied to the raw text before the tokenizer runs.
     */
    @Option(aliases="char_filters")
    public CharFilter[] charFilters = null;

    @Override
    public Analyzer build(List<ColumnInfo> colInfo) throws IOException {
        var builder = CustomAnalyzer.builder();

        assert tokenizer != null;

        // add tokenizer to analyzer
        try {
            builder.withTokenizer(tokenizer.getTokenizerFactory(), tokenizer.getParams());
        } catch (Throwable e) {
            throw new IOException("Invalid '%s' (%s) configuration: [%s]".formatted(
                    Tokenizer.OPTION_NAME, tokenizer.component.getName(), e.getMessage()));
        }

        // add token filters to analyzer
        if (tokenFilters != null) {
            for (var tf : tokenFilters) {
                try {
                    builder.addTokenFilter(tf.getTokenFilterFactory(), tf.getParams());
                } catch (Throwable e) {
                    throw new IOException("Invalid '%s' (%s) configuration: [%s]".formatted(
                            TokenFilter.OPTION_NAME, tf.component.getName(), e.getMessage()));
                }
            }
        }

        // add char filters to analyzer
        if (charFilters != null) {
            // Adding char filters after token filters is fine, because the builder still runs the
            // char filters first.
            for (var cf : charFilters) {
                try {
                    builder.addCharFilter(cf.getCharFilterFactory(), cf.getParams());
                } catch (Throwable e) {
                    throw new IOException("Invalid '%s' (%s) configuration: [%s]".formatted(
                            CharFilter.OPTION_NAME, cf.component.getName(), e.getMessage()));
                }
            }
        }

        return builder.build();
    }

    @Override
    public JsonParser parseJson(String value) {
        // no custom parser for CustomAnalyzerOptions
        return null;
    }

    @Override
    public void validate() throws Exception {
        if (this.tokenizer == null) {
            throw new IOException("Tokenizer is required for custom analyzer");
        }
    }
}
