/*
 * Contract for sources that turn an HTTP request body into Lucene Documents. create binds the
 * iterator to the exchange, options and columns and returns the instance to iterate. The defaults
 * report zero for position and sizes and refuse clone(offset, limit) unless an implementation
 * overrides them.
 */
package com.elnenia.jlucene.request;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.options.IndexOptions;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;

/*
 * Base interface for iterators over index documents
 */
public interface DocumentIterator extends Iterator<Document> {
    DocumentIterator create(HttpExchange exchange, IndexOptions options, List<ColumnInfo> columnInfoList) throws IOException;

    default long currentPosition() {
        return 0;
    }

    default long totalSizeBytes() {
        return 0;
    }

    default long headerSizeBytes() {
        return 0;
    }

    default DocumentIterator clone(long offset, long limit) throws IOException {
        throw new UnsupportedOperationException("Clone operation is not supported by this iterator");
    }
}
