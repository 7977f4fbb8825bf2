package com.elnenia.jlucene.request;

import com.elnenia.mcs.Util;

import java.io.IOException;
import java.net.URI;

/**
 * Picks the document iterator for an index request from its `format` parameter.
 */
public class Iterators {
    static final String FORMAT_KEY = "format";
    static final String ARROW_FORMAT = "arrow";

    /**
     * Without a format the rows are in the Rowdat layout; `format=arrow` reads an Arrow file.
     */
    public static DocumentIterator getDocumentIterator(URI uri) throws Exception {
        String format = Util.getParam(uri, FORMAT_KEY);
        if (format == null) {
            return new RowdatIterator();
        }
        if (format.equals(ARROW_FORMAT)) {
            return new ArrowIterator();
        }
        throw new IOException("Unknown format '%s'".formatted(format));
    }
}
