package com.elnenia.jlucene.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenFilterFactory;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The "stop" token filter. Stop words are given inline, never read from a file: "words" is a JSON
 * array of strings such as ["a","the"]; without it, Lucene's English stop set is used.
 * "ignoreCase" (default false) makes matching ignore case.
 */
public class S2StopFilterFactory extends TokenFilterFactory {
    private final CharArraySet stopWords;

    public S2StopFilterFactory(Map<String, String> args) {
        super(args);
        boolean ignoreCase = getBoolean(args, "ignoreCase", false);
        String words = get(args, "words");
        if (!args.isEmpty()) {
            throw new IllegalArgumentException("Unknown parameters: " + args);
        }

        if (words == null) {
            stopWords = new CharArraySet(EnglishAnalyzer.ENGLISH_STOP_WORDS_SET, ignoreCase);
        } else {
            stopWords = new CharArraySet(parseWords(words), ignoreCase);
        }
    }

    private static List<String> parseWords(String words) {
        try {
            JSONArray array = new JSONArray(words);
            List<String> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException ex) {
            throw new IllegalArgumentException(
                    "'words' must be a JSON array of strings: %s".formatted(ex.getMessage()));
        }
    }

    @Override
    public TokenStream create(TokenStream input) {
        return new StopFilter(input, stopWords);
    }
}
