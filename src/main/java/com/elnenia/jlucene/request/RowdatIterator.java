/*
 * Turns a little-endian binary row stream from an HTTP request body into Lucene Documents, one per
 * row. `create` reads the 8-byte header (version, flags) and returns a new iterator that has
 * skipped past it. `clone` builds further iterators over byte windows of the same body. Each
 * `next` reads a long row id, then one value per entry of the column list, in list order, and
 * dispatches STRING, JSON and BSON columns. Static helpers add text fields, numeric double points
 * and position gaps between the values of a multivalued field.
 */
package com.elnenia.jlucene.request;

import com.google.common.io.CountingInputStream;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.primitives.Doubles;
import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.options.IndexOptions;
import com.elnenia.mcs.HttpExchangeImpl;
import com.elnenia.mcs.Rowdat;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;

public class RowdatIterator implements DocumentIterator {
    private int version;
    private int flags;
    private List<ColumnInfo> columnInfoList;
    private long requestStartPosition;
    private long requestLength;
    /**
     * Counts every byte read or skipped, so after `setStartingOffset(offset)` its count equals
     * `offset`, and positions compare directly with `requestLength`.
     */
    private CountingInputStream counter;
    /**
     * Reads through `counter`, so each decoded value advances the byte count.
     */
    private DataInput in;
    private IndexOptions options;
    private HttpExchange exchange;

    public static final String COLUMN_DELIMITER = "$";
    public static final String KEYPATH_DELIMITER = ".";

    /**
     * An instance made here has no stream or column list, so it can only be used to call `create`.
     */
    public RowdatIterator() {
    }

    private RowdatIterator(int version, int flags, List<ColumnInfo> columnInfoList, IndexOptions options, HttpExchange exchange) throws IOException {
        this.version = version;
        this.flags = flags;
        this.columnInfoList = columnInfoList;
        this.options = options;
        this.exchange = exchange;
        FileChannel requestChannel = HttpExchangeImpl.getDuplicateRequest(exchange);
        BufferedInputStream bis = new BufferedInputStream(Channels.newInputStream(requestChannel));
        this.counter = new CountingInputStream(bis);
        this.in = new LittleEndianDataInputStream(counter);
        // at the start of each clone's life, request starts from 0
        requestStartPosition = 0;
        // Starts as the full body length; `setRequestLength` may lower it to a window end.
        requestLength = HttpExchangeImpl.getRequestLength(exchange);
    }

    /**
     * Accepts offsets in [0, requestLength]; the skip goes through `counter` so the count moves
     * along with it.
     */
    private void setStartingOffset(long offset) throws IOException {
        if (offset >= 0 && offset <= requestLength) {
            counter.skip(offset);
            requestStartPosition = offset;
        } else {
            throw new IOException("Invalid offset: " + offset + ", maxLength=" + requestLength);
        }
    }

    /*
    This method sets the max length readable in a cloned request. eg: If request length is 10 and limit is set to 5,
    then totalSizeBytes() for the request is 5 and it can be read only up to fifth byte.
     */
    private void setRequestLength(long limit) throws IOException {
        // A limit of -1 keeps the full length, and any other limit must lie in
        // [requestStartPosition, requestLength]. For example, with start 8 and length 100, a limit
        // of 50 gives length 50, while a limit of 5 throws.
        if ((limit != -1) && (limit < requestStartPosition || limit > requestLength)) {
            throw new IOException(
                    "Invalid requestStartPosition=" + requestStartPosition + " ,limit=" + limit +
                            ", maxLength=" + requestLength);
        }
        requestLength = (limit == -1) ? requestLength : limit;
    }

    /**
     * Reads the header through this instance's own stream, overwriting its `in`, `version` and
     * `flags`, then hands back a clone that carries them and reads on its own stream.
     */
    public DocumentIterator create(HttpExchange exchange, IndexOptions options, List<ColumnInfo> columnInfoList) throws IOException {
        FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);
        BufferedInputStream bis = new BufferedInputStream(Channels.newInputStream(requestChannel));
        in = new LittleEndianDataInputStream(bis);
        // Version and flags are the first two 32-bit little-endian ints of the body.
        version = in.readInt();
        flags = in.readInt();
        RowdatIterator clone = new RowdatIterator(version, flags, columnInfoList, options, exchange);
        // Skipping the 8 header bytes makes the clone's first read the first row id.
        clone.setStartingOffset(headerSizeBytes());
        return clone;
    }

    @Override
    public long headerSizeBytes() {
        // version and flags, 4 bytes each
        return 8L;
    }

    @Override
    public long totalSizeBytes() {
        // For example, with length 100 and start 8 this gives 92 readable row bytes.
        return requestLength - requestStartPosition;
    }

    public DocumentIterator clone(long offset, long limit) throws IOException {
        RowdatIterator clone = new RowdatIterator(version, flags, columnInfoList, options, exchange);
        clone.setStartingOffset(offset);
        // The offset must be set first, because the limit check compares against
        // `requestStartPosition`.
        clone.setRequestLength(limit);
        return clone;
    }

    @Override
    public boolean hasNext() {
        // The window end is only checked between rows; `next` reads a whole row even if it runs
        // past `requestLength`.
        return counter.getCount() < requestLength;
    }

    @Override
    public long currentPosition() {
        return counter.getCount();
    }

    /**
     * The stream must hold, per row, an 8-byte id followed by one encoded value per column in
     * exactly `columnInfoList` order, or every later value is misread. Any IOException, including
     * end of stream, is printed and rethrown as NoSuchElementException.
     */
    public Document next() {
        Document doc = new Document();

        try {
            long rowID = in.readLong();
            doc.add(new LongField("_id", rowID, Field.Store.YES));
            for (int i = 0; i < columnInfoList.size(); i++) {
                String colName = columnInfoList.get(i).fieldName;
                switch (columnInfoList.get(i).type) {
                    case STRING: {
                        // Text is added for every non-null value, and a numeric field for the
                        // first one only.
                        List<String> data = Rowdat.readStrings(in);
                        addMultiValueField(doc, colName, data, options, true);
                        break;
                    }
                    case JSON: {
                        List<String> data = Rowdat.readStrings(in);
                        // JSON columns allow at most one value; an empty list, a null value or a
                        // string of length 0 or 1 adds no field.
                        if (data.size() > 1) {
                            throw new IOException("Multivalued JSON columns are not supported");
                        }
                        if (data.size() == 1 && data.getFirst() != null && data.getFirst().length() > 1) {
                            JsonParser parser = new JsonParser(doc, colName, options);
                            parser.parse(data.getFirst());
                        }
                        break;
                    }
                    case BSON: {
                        List<ByteBuffer> data = Rowdat.readByteBuffers(in);
                        if (data.size() > 1) {
                            throw new IOException("Multivalued BSON columns are not supported");
                        }
                        // As with JSON, a BSON value of 0 or 1 remaining bytes adds no field.
                        if (data.size() == 1 && data.getFirst() != null && data.getFirst().remaining() > 1) {
                            BsonParser parser = new BsonParser(doc, colName, options);
                            parser.parse(data.getFirst());
                        }
                        break;
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new NoSuchElementException(ex);
        }
        return doc;
    }

    /**
     * Adds an extra field under the same name whose stream yields a single token carrying the
     * configured position increment, spacing apart the positions of consecutive values.
     */
    public static void addPositionIncrementGap(Document doc, String colName, IndexOptions options) {
        doc.add(new TextField(colName, new PositionIncrementTokenStream(options.getPositionIncrementGap())));
    }

    /**
     * Null values are skipped and not counted, so `n == 0` marks the first non-null value. That
     * value gets no gap and, when enabled, the only numeric conversion. For example, [null, "12",
     * "a"] adds text "12", numeric 12.0, a gap, then text "a".
     */
    public static void addMultiValueField(Document doc, String fieldName, List<String> values, IndexOptions options, boolean enableNumConversion) {
        int n = 0;

        for (String s : values) {
            if (s == null) {
                continue;
            }
            addObjectString(doc, fieldName, s, options, n == 0);
            if (n == 0 && enableNumConversion) {
                addObjectNumericIfPossible(doc, fieldName, s);
            }
            n += 1;
        }
    }

    public static void addObjectString(Document doc, String fieldName, Object object, IndexOptions options, boolean isFirstField) {
        // A gap is only inserted before the second and later values, and only when the configured
        // gap is positive.
        if (options.getPositionIncrementGap() > 0 && !isFirstField) {
            addPositionIncrementGap(doc, fieldName, options);
        }

        doc.add(new TextField(fieldName, object.toString(), Field.Store.YES));
    }

    /**
     * Numbers convert directly. A string is only parsed when its first character could begin a
     * number, NaN or Infinity; "-3.5" becomes -3.5, while "abc" or "" stays NaN. A field is added
     * even when the value stays NaN.
     */
    public static void addObjectNumericIfPossible(Document doc, String fieldName, Object object) {
        Double value = Double.NaN;
        if (object instanceof Long) {
            value = (double)((Long) object).longValue();
        } else if (object instanceof BigDecimal) {
            value = ((BigDecimal) object).doubleValue();
        } else if (object instanceof Double) {
            value = (Double) object;
        } else if (object instanceof Integer) {
            value = (double)((Integer) object).intValue();
        } else if (object instanceof Float) {
            value = (double)((Float) object).floatValue();
        } else if (object instanceof String) {
            String str = (String) object;
            if (str.length() > 0) {
                char first = str.charAt(0);
                switch (first) {
                    case 'N':
                    case 'I':
                    case '-':
                    case '+':
                    case '.':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        Double trial = Doubles.tryParse(str);
                        // `Doubles.tryParse` returns null on failure, leaving the value NaN.
                        if (trial != null) {
                            value = trial;
                        }
                }
            }
        }

        DoublePoint pointField = new DoublePoint(fieldName, value);

        // Copying the point's field type makes the stored field also indexed as a one-dimensional
        // double point.
        FieldType storedType = new FieldType(pointField.fieldType());
        if (!value.isNaN()) {
            // Only real numbers get the range-type attribute, so NaN fields are left without it.
            storedType.putAttribute("s2_rangetype", "n");
        }

        // `DoublePoint.pack` encodes the value as point bytes, which serve as both the indexed
        // point and the stored content.
        doc.add(new StoredField(fieldName, DoublePoint.pack(value), storedType));

    }

    /**
     * Emits exactly one token per reset, carrying only a position increment.
     */
    private final static class PositionIncrementTokenStream extends TokenStream {
        private boolean first = true;
        private final PositionIncrementAttribute attribute;
        private final int positionIncrement;

        public PositionIncrementTokenStream(int positionIncrement) {
            this.positionIncrement = positionIncrement;
            this.attribute = addAttribute(PositionIncrementAttribute.class);
        }

        @Override
        public boolean incrementToken() throws IOException {
            if (first) {
                first = false;
                attribute.setPositionIncrement(positionIncrement);
                return true;
            }

            return false;
        }

        @Override
        public void reset() throws IOException {
            super.reset();

            // Re-arms the single token so the stream can be consumed again after a reset.
            this.first = true;
        }
    }
}
