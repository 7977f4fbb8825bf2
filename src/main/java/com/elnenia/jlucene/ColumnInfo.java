package com.elnenia.jlucene;

import com.elnenia.mcs.JsonParser;
import com.elnenia.mcs.Option;

import org.json.JSONException;

/**
 * One column of the rows, given as {"name": "title", "type": "json"}. JSON and BSON columns index
 * their keys as fields named "<name>$<key path>".
 */
public class ColumnInfo implements JsonParser {
    public enum FieldType { STRING, JSON, BSON }

    @Option(aliases = "name")
    public String fieldName;
    @Option
    public FieldType type = FieldType.STRING;

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Error parsing column info: %s".formatted(ex.getMessage());
    }

    // no custom parser: the value is a JSON object filled by URIOptions.handleJSON
    @Override
    public JsonParser parseJson(String value) {
        return null;
    }
}
