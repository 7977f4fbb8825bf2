/*
 * Flattens one BSON cell into fields of a given Lucene Document. The buffer's last byte is a type
 * code that picks how the rest is read: as a whole document, as an array stored as a document, or
 * as a bare length-prefixed string. Nested keys build field paths under the column name. The first
 * level is joined with "$" and deeper levels with "." (for example, column "c" with {a:{b:"x"}}
 * gives "c$a.b"). Each string leaf becomes a stored TextField on its path, and array elements
 * reuse their parent's path. Every string leaf, including top-level ones, is also gathered and
 * written once under the bare column name through RowdatIterator.addMultiValueField.
 */
package com.elnenia.jlucene.request;

import com.elnenia.jlucene.options.IndexOptions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;

/*
 * BSON parser
 */
public class BsonParser {
    // BSON string fields are represented as binary data with the following layout:
    //[0-4) length of the string including the null terminator
    //[4-length + 4) string
    //length + 4 null terminator
    public static final byte BSON_TYPE_EOD = 0x0;
    public static final byte BSON_TYPE_ARRAY = 0x4;
    public static final byte BSON_TYPE_UTF8 = 0x2;
    /**
     * 4 length bytes plus the null terminator plus the trailing type code make 6 bytes of
     * overhead.
     */
    public static final int MIN_BSON_STRING_LENGTH = 6;
    public static final int BSON_STRING_OFFSET = 4;
    /**
     * Fields are appended to this caller-owned document.
     */
    Document doc;
    String colName;
    IndexOptions options;

    public BsonParser(Document doc, String colName, IndexOptions options) {
        this.doc = doc;
        this.colName = colName;
        this.options = options;
    }

    private void addParsedValue(StringBuilder fieldName, BsonValue value, String delimiter,
                          List<String> flattenedStrings,
                          HashSet<String> seenFields) {

        if (value.isDocument()) {
            BsonDocument object = value.asDocument();
            // Restoring the builder length after each key keeps sibling keys from piling onto one
            // another's paths.
            int initialLength = fieldName.length();
            for (String key : object.keySet()) {
                fieldName.append(delimiter);
                fieldName.append(key);
                addParsedValue(fieldName, object.get(key), ".", flattenedStrings, seenFields);
                fieldName.setLength(initialLength);
            }
        } else if (value.isArray()) {
            BsonArray array = value.asArray();
            // Elements keep the array's own path and delimiter, so repeated values land on the
            // same field name.
            array.forEach(elem -> addParsedValue(fieldName, elem, delimiter, flattenedStrings, seenFields));
        } else if (value.isString()) {
            String valueStr = value.asString().getValue();
            // The delimiter is still "$" only for top-level values such as a bare string or
            // top-level array elements. These have no path of their own and go only into the
            // combined list.
            if (!delimiter.equals("$")) {
                String fieldNameStr = fieldName.toString();

                // The gap is added only when it is positive and this path already got a value
                // earlier in the same cell, because seenFields lives for one parse call.
                if (this.options.getPositionIncrementGap() > 0 && seenFields.contains(fieldNameStr)) {
                    RowdatIterator.addPositionIncrementGap(this.doc, fieldNameStr, this.options);
                }

                this.doc.add(new TextField(fieldNameStr, valueStr, Field.Store.YES));
                seenFields.add(fieldNameStr);
            }
            flattenedStrings.add(valueStr);
        }
    }

    public void parse(ByteBuffer bsonBuffer) {
        HashSet<String> seenFields = new HashSet<>();
        List<String> flattenedStrings = new ArrayList<>();
        StringBuilder colNameBuilder = new StringBuilder(this.colName);
        assert bsonBuffer.capacity() > 0;
        // Reads by capacity and array(), so the buffer's position and limit are ignored and a
        // backing array is required.
        byte typeCode = bsonBuffer.get(bsonBuffer.capacity() - 1);
        byte[] buffer = bsonBuffer.array();
        if (typeCode == BSON_TYPE_EOD) {
            // A trailing zero is the BSON document's own terminator, so the buffer is parsed
            // whole.
            BsonDocument object = new RawBsonDocument(buffer);
            addParsedValue(colNameBuilder, object, "$", flattenedStrings, seenFields);
        } else if (typeCode == BSON_TYPE_ARRAY) {
            // The type byte is stripped, and the remainder is a BSON document with index keys. The
            // keys are ignored, so each element is handled as a top-level value.
            byte[] arrayBuffer = Arrays.copyOf(buffer, buffer.length - 1);
            BsonDocument object = new RawBsonDocument(arrayBuffer);
            object.entrySet().forEach(pair ->
                    addParsedValue(colNameBuilder, pair.getValue(), "$", flattenedStrings, seenFields));
        } else if (typeCode == BSON_TYPE_UTF8) {
            // Skips the 4-byte length prefix and drops the terminator and type byte. For example,
            // "hi" as 8 bytes gives 8 - 6 = 2 characters read from offset 4.
            String valueStr = new String(buffer, BSON_STRING_OFFSET, buffer.length - MIN_BSON_STRING_LENGTH);
            BsonString bsonStr = new BsonString(valueStr);
            addParsedValue(colNameBuilder, bsonStr, "$", flattenedStrings, seenFields);
        }
        // Index the whole string
        RowdatIterator.addMultiValueField(this.doc, this.colName, flattenedStrings, this.options, false);
    }

}
