/*
 * Parses a JSON object that maps column names to per-column analyzer settings, then builds one
 * Analyzer per mapped column. parseJson fills mappings with one ColumnAnalyzerOptions per key.
 * getAnalyzerMap reads mappings afterwards, rejects keys that match no column, and builds the
 * analyzers. JSON parse errors surface as IOException with a mappings-specific message.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.mcs.JsonParser;
import com.elnenia.mcs.URIOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.json.JSONException;
import org.json.JSONObject;

public class MappingOptions implements JsonParser {
    Map<String, ColumnAnalyzerOptions> mappings = new HashMap<>();

    public MappingOptions() {
    }

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error in FTS index options (mappings): %s".formatted(ex.getMessage());
    }

    private JSONObject getJsonObject(String value) throws IOException {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(value);
        } catch (JSONException ex) {
            throw new IOException(getParsingErrorMessage(ex));
        }
        return jsonObject;
    }

    @Override
    public JsonParser parseJson(String value) throws Exception {
        JSONObject jsonObject = getJsonObject(value);
        for (var column : jsonObject.keySet()) {
            var option = new ColumnAnalyzerOptions();
            // The entry is stored before its settings are applied, so if handleJSON throws, the
            // map keeps a partly filled entry. Repeated parseJson calls add to the map and
            // overwrite entries; they never clear it.
            mappings.put(column, option);
            // Each value is serialized back to text and parsed again. A value that is not an
            // object, such as a string or a number, therefore fails in getJsonObject with the
            // mappings error message.
            URIOptions.handleJSON(option, getJsonObject(jsonObject.get(column).toString()));
        }
        return this;
    }

    public Map<String, Analyzer> getAnalyzerMap(List<ColumnInfo> colInfo) throws IOException {
        Map<String, Analyzer> map = new HashMap<>();
        for (var entry : mappings.entrySet()) {
            boolean found = false;
            String columnName = entry.getKey();
            for (int i = 0; i < colInfo.size(); i++) {
                ColumnInfo ci = colInfo.get(i);
                if (columnName.equals(ci.fieldName)) {
                    found = true;
                    break;
                }
                // For example, the key doc$title matches a JSON or BSON column named doc. It does
                // not match a column named docs, or a column doc of any other type.
                if (ci.type == ColumnInfo.FieldType.JSON && columnName.startsWith(ci.fieldName + "$")) {
                    found = true;
                    break;
                }
                if (ci.type == ColumnInfo.FieldType.BSON && columnName.startsWith(ci.fieldName + "$")) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // A single unknown key aborts the whole call, and no partial map is returned. An
                // empty mappings field yields an empty map.
                throw new IOException("Invalid column '%s' found in mappings".formatted(columnName));
            }
            map.put(columnName, entry.getValue().buildAnalyzer());
        }
        return map;
    }
}
