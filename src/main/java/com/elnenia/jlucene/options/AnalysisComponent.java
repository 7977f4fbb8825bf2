/*
 * Parses one analysis-component setting into a chosen enum entry plus a string parameter map. The
 * setting is either a bare name or a single-key JSON object whose value holds the component's
 * parameters. Subclasses supply the name-to-entry map and a display name. parseJson wraps any JSON
 * failure in an IOException, and validate checks that parsing picked a component.
 */
package com.elnenia.jlucene.options;

import com.elnenia.mcs.JsonParser;
import com.elnenia.mcs.OptionValidator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AnalysisComponent implements JsonParser, OptionValidator {
    /**
     * Values are stored via toString, so a JSON number 3 becomes "3"; only the object form fills
     * this map.
     */
    Map<String, String> params = new HashMap<>();
    AnalysisComponentEnum component;

    abstract Map<String, AnalysisComponentEnum> getComponentMap();
    abstract String getComponentName();

    @Override
    public JsonParser parseJson(String value) throws IOException {
        try {
            parseAnalysisComponent(value);
            return this;
        } catch (JSONException e) {
            throw new IOException("%s: ['%s']".formatted(getParsingErrorMessage(e), value));
        }
    }

    @Override
    public String getParsingErrorMessage(JSONException ex) {
        return "Invalid '%s' configuration".formatted(getComponentName());
    }

    public void parseAnalysisComponent(String value) throws JSONException {
        var map = getComponentMap();

        // A bare name such as "html_strip" selects the entry directly and leaves params empty;
        // anything else must parse as JSON.
        if (map.containsKey(value)) {
            this.component = map.get(value);
        } else {
            JSONObject jsonObject = new JSONObject(value);

            Set<String> keys = jsonObject.keySet();
            // Exactly one key is allowed, so {"html_strip": {}} passes while {} or an object with
            // two keys fails.
            if (keys.size() != 1) {
                throw new JSONException("Invalid number (%d) of components found in '%s'".formatted(keys.size(), value));
            }

            var componentString = keys.iterator().next();
            if (!map.containsKey(componentString)) {
                throw new JSONException("Invalid analysis component '%s' found".formatted(componentString));
            }

            // parse analyzer component
            this.component = map.get(componentString);

            // parse analyzer component configuration
            var nestedConfig = jsonObject.optJSONObject(componentString);
            // optJSONObject yields null when the value is not an object, so {"html_strip": 5} is
            // rejected here.
            if (nestedConfig == null) {
                throw new JSONException("Invalid analyzer configuration: '%s' for '%s'".formatted(jsonObject, componentString));
            }

            // copy all parameters to the map
            for (var param : nestedConfig.keySet()) {
                // The entry decides which keys it refuses; any refused key rejects the whole
                // configuration.
                if (!component.isBlockedParam(param)) {
                    this.params.put(param, nestedConfig.get(param).toString());
                } else {
                    throw new JSONException("Invalid analyzer configuration: '%s' for '%s'".formatted(jsonObject, componentString));
                }
            }
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public void validate() throws Exception {
        if (this.component == null) {
            throw new IOException("Invalid '%s' configuration".formatted(getComponentName()));
        }
    }
}
