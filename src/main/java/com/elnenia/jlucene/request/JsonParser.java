/*
 * Parses one JSON value and flattens it into fields of a given Lucene Document. Object keys build
 * paths under the column name, the first level joined with "$" and deeper levels with ".", and
 * array elements share their parent's path. Each scalar leaf below the top level is added as a
 * string field, and also as a numeric field where RowdatIterator finds that possible. Every
 * non-null scalar, top-level ones included, also goes as text into one combined field under the
 * bare column name. JSON nulls are skipped everywhere.
 */
package com.elnenia.jlucene.request;

import com.elnenia.jlucene.options.IndexOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * JSON parser
 */
public class JsonParser {
    Document doc;
    String colName;
    IndexOptions options;

    public JsonParser(Document doc, String colName, IndexOptions options) {
        this.doc = doc;
        this.colName = colName;
        this.options = options;
    }

    private void addJsonObject(StringBuilder fieldName, Object object, String delimiter,
                               List<String> flattenedStrings,
                               HashSet<String> seenFields) {
        if (object == JSONObject.NULL) {
            // `null` in JSONObject is a special singleton object, not just java.lang.null
            return;
        }

        if (object instanceof JSONObject json) {
            // Restoring the builder length after each key keeps sibling keys from sharing a path.
            int initialLength = fieldName.length();
            for (String key : json.keySet()) {
                fieldName.append(delimiter);
                fieldName.append(key);
                addJsonObject(fieldName, json.get(key), ".", flattenedStrings, seenFields);
                fieldName.setLength(initialLength);
            }
        } else if (object instanceof JSONArray) {
            ((JSONArray) object).forEach(obj -> addJsonObject(fieldName, obj, delimiter, flattenedStrings, seenFields));
        } else {
            String fieldNameStr = fieldName.toString();
            // With delimiter "$" the value sits at the top level (a bare scalar or a top-level
            // array element), so it joins only the combined list.
            if (!delimiter.equals("$")) {
                // The last argument is true only for the first value seen on this path within the
                // current cell.
                RowdatIterator.addObjectString(this.doc, fieldNameStr,
                        object, this.options, !seenFields.contains(fieldNameStr));
                RowdatIterator.addObjectNumericIfPossible(this.doc, fieldNameStr, object);
                seenFields.add(fieldNameStr);
            }
            // Numbers and booleans enter the combined field as their text form.
            flattenedStrings.add(object.toString());
        }
    }

    public void parse(String jsonString) {
        HashSet<String> seenFields = new HashSet<>();
        JSONTokener jsonTokener = new JSONTokener(jsonString);
        // Reads a single JSON value, which may be an object, an array or a scalar.
        Object json = jsonTokener.nextValue();
        List<String> flattenedStrings = new ArrayList<>();
        addJsonObject(new StringBuilder(colName), json, "$", flattenedStrings, seenFields);
        //index the whole string
        RowdatIterator.addMultiValueField(this.doc, this.colName, flattenedStrings, this.options, true);
    }

}
