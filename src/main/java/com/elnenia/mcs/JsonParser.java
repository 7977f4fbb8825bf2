package com.elnenia.mcs;

import org.json.JSONException;

/**
 * An option type read from text. parseJson returns the value, or null to have URIOptions fill this
 * instance from the text as a JSON object.
 */
public interface JsonParser {
    JsonParser parseJson(String value) throws Exception;
    String getParsingErrorMessage(JSONException ex);
}
