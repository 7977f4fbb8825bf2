/*
 * Builds nori KoreanTokenizer instances from a parameter map. The constructor reads and removes
 * each known key, fails on any key left over, and keeps the parsed settings in final fields. Each
 * create() call then passes these settings to a new tokenizer.
 */
package com.elnenia.jlucene.analysis;

import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.TokenizerFactory;
import org.apache.lucene.analysis.ko.KoreanTokenizer;
import org.apache.lucene.analysis.ko.KoreanTokenizer.DecompoundMode;
import org.apache.lucene.util.AttributeFactory;

/**
 * The "korean" tokenizer: nori's KoreanTokenizer with nori's parameter names and defaults
 * ("decompoundMode" none/discard/mixed, "outputUnknownUnigrams", "discardPunctuation"). No user
 * dictionary: nothing is read from a file on the server.
 */
public class S2KoreanTokenizerFactory extends TokenizerFactory {
    private final DecompoundMode mode;
    private final boolean outputUnknownUnigrams;
    private final boolean discardPunctuation;

    public S2KoreanTokenizerFactory(Map<String, String> args) {
        super(args);
        // The mode name is upper-cased with Locale.ROOT before valueOf, so "mixed" and "MIXED"
        // both select MIXED. A name outside the enum makes valueOf throw IllegalArgumentException.
        mode = DecompoundMode.valueOf(get(args, "decompoundMode", KoreanTokenizer.DEFAULT_DECOMPOUND.toString())
                .toUpperCase(Locale.ROOT));
        outputUnknownUnigrams = getBoolean(args, "outputUnknownUnigrams", false);
        discardPunctuation = getBoolean(args, "discardPunctuation", true);
        // get and getBoolean remove each key they read, so any entry still in args was not
        // recognised. This check has to come after every read.
        if (!args.isEmpty()) {
            throw new IllegalArgumentException("Unknown parameters: " + args);
        }
    }

    @Override
    public Tokenizer create(AttributeFactory factory) {
        return new KoreanTokenizer(factory, null, mode, outputUnknownUnigrams, discardPunctuation);
    }
}
