/*
 * Builds a full-text index in memory from the rows of a request and sends the serialized index
 * back as the response body. The analyzer comes from the column definitions, the writer config
 * asks for compound files and sorts documents by the _id field, and a document iterator picked
 * from the request URI feeds the indexing service. Indexing and serialization are timed separately
 * and logged at FINE.
 */
package com.elnenia.jlucene.handlers;

import com.google.common.io.CountingOutputStream;
import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.InMemoryDirectory;
import com.elnenia.jlucene.JLucene;
import com.elnenia.jlucene.index.IndexingService;
import com.elnenia.jlucene.options.ColumnInfoOptions;
import com.elnenia.jlucene.request.DocumentIterator;
import com.elnenia.jlucene.request.Iterators;
import com.elnenia.mcs.Function;
import com.elnenia.mcs.HttpExchangeImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortedNumericSelector;

/** Builds an index and then serializes and returns it back. */
@Function(name = "jlucene_index")
public class Index extends ColumnInfoOptions implements HttpHandler {

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Logger logger = HttpExchangeImpl.getLogger(exchange);
    List<ColumnInfo> columnInfoList = getFields();
    InMemoryDirectory dir = new InMemoryDirectory();
    Analyzer analyzer = ftsIndexOptions.buildAnalyzer(columnInfoList);
    IndexWriterConfig conf = new IndexWriterConfig(analyzer);
    // Packs each segment's files into a compound file, so the in-memory directory holds fewer
    // files to serialize.
    conf = conf.setUseCompoundFile(true);
    // Documents are kept in ascending order of _id; MIN picks the smallest value when a document
    // has several.
    conf =
        conf.setIndexSort(
            new Sort(LongField.newSortField("_id", false, SortedNumericSelector.Type.MIN)));

    long start = System.currentTimeMillis();

    DocumentIterator di;
    try {
      // Checked failures from picking the iterator are rethrown as IOException, the only checked
      // type handle may throw.
      di = Iterators.getDocumentIterator(exchange.getRequestURI());
    } catch (Exception ex) {
      throw new IOException(ex);
    }
    DocumentIterator iter = di.create(exchange, this, columnInfoList);

    IndexingService indexingService = JLucene.getGlobalContext(exchange).getIndexingService();
    long rowCount = indexingService.createIndex(iter, conf, dir, getBatchOffsets());
    long elapsed = System.currentTimeMillis() - start;

    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Indexed " + rowCount + " rows in " + elapsed + "ms");
    }

    CountingOutputStream cos =
        new CountingOutputStream(new BufferedOutputStream(exchange.getResponseBody()));

    start = System.currentTimeMillis();
    // Without the flush, the last bytes held by the buffered stream could stay unsent.
    dir.write(cos);
    cos.flush();
    elapsed = System.currentTimeMillis() - start;

    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Wrote " + cos.getCount() + " bytes in " + elapsed + "ms");
    }
  }
}
