package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.analysis.S2Analyzer;
import com.elnenia.mcs.JsonParser;
import com.elnenia.mcs.URIOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used directly, with no subclass, this builds the default S2Analyzer and takes no options.
 */
public class AnalyzerOptions implements JsonParser {
    final static HashMap<String, AnalyzerType> analyzers = new HashMap<>();
    /**
     * "custom" is left out because it cannot be built without a tokenizer.
     */
    final static HashSet<String> validStringAnalyzers = new HashSet<>();

    static {
        for (var analyzer : AnalyzerType.values()) {
            analyzers.put(analyzer.name, analyzer);

            // we expect only analyzers that do not require options to be passed as strings
            // i.e they can just be passed as a string rather than an object
            // Example: FtsIndexOptions.analyzer: "<name>" => { "<name>": {} }
            if (analyzer.analyzerOptions != CustomAnalyzerOptions.class) {
                validStringAnalyzers.add(analyzer.name);
            }
        }
    }

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error parsing AnalyzerOptions: %s".formatted(ex.getMessage());
    }

    /**
     * Chooses the options class declared by the AnalyzerType. The comparison is by class identity.
     */
    private static AnalyzerOptions createOptionsFromType(AnalyzerType type) throws IOException {
        if (type.analyzerOptions == S2AnalyzerOptions.class) {
            return new S2AnalyzerOptions(type);
        } else if (type.analyzerOptions == BuiltInAnalyzerOptions.class) {
            return new BuiltInAnalyzerOptions(type);
        } else if (type.analyzerOptions == CustomAnalyzerOptions.class) {
            return new CustomAnalyzerOptions();
        } else {
            // unreachable unless a new option wrapper class is added and not handled here
            assert false;
            // The assert only fires when assertions are enabled. Otherwise the exception is
            // thrown.
            throw new IOException("Invalid AnalyzerType");
        }
    }

    @Override
    public JsonParser parseJson(String value) throws Exception {
        AnalyzerOptions option;

        // -- first case: analyzer is a string => represent an analyzer with no options
        // e.g "standard"
        if (validStringAnalyzers.contains(value)) {
            return createOptionsFromType(analyzers.get(value));
        }

        // -- second case: analyzer is an object => e.g {"<analyzer>": {"<param1>": "<value1>" ...}}
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(value);
        } catch (JSONException ex) {
            throw new IOException(getParsingErrorMessage(ex));
        }

        Set<String> keys = jsonObject.keySet();
        // Rejects "{}" and objects naming more than one analyzer.
        if (keys.size() != 1) {
            throw new IOException("Invalid number (%d) of analyzers found".formatted(keys.size()));
        }

        var analyzer = keys.iterator().next();
        if (analyzers.containsKey(analyzer)) {
            // parse analyzer type
            option = createOptionsFromType(analyzers.get(analyzer));

            // parse analyzer configuration
            var nestedConfig = jsonObject.optJSONObject(analyzer);
            // The value under the analyzer name must be an object, so {"english": "x"} is
            // rejected.
            if (nestedConfig == null) {
                throw new IOException("Invalid analyzer configuration: '%s' for '%s'".formatted(jsonObject, analyzer));
            }

            // Keys in the nested object are handed to URIOptions.handleJSON against the options
            // object chosen above.
            URIOptions.handleJSON(option, nestedConfig);

        } else {
            throw new IOException("Invalid '%s' analyzer found".formatted(analyzer));
        }

        return option;
    }

    /**
     * colInfo is passed to S2Analyzer as is, and may be null (ColumnAnalyzerOptions passes null).
     */
    public Analyzer build(List<ColumnInfo> colInfo) throws IOException {
        // default analyzer builder
        var analyzer = new S2Analyzer();
        analyzer.setColumnInfo(colInfo);
        return analyzer;
    }
}
