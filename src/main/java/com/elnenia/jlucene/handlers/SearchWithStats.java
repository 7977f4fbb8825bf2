/*
 * Runs several BM25 queries against one index using statistics sent in the request body. The
 * statistics are read into collection and term maps and placed on the current thread through
 * S2SearcherThreadLocal before the searcher is obtained and queried, and removed in a finally
 * block once the response is written or a failure occurs. Each query gets its own search context
 * by position, and results are written in query order.
 */
package com.elnenia.jlucene.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.JLucene;
import com.elnenia.jlucene.RowdatStats;
import com.elnenia.jlucene.S2Searcher;
import com.elnenia.jlucene.S2SearcherThreadLocal;
import com.elnenia.jlucene.SearchResponse;
import com.elnenia.jlucene.options.SearchOptions;
import com.elnenia.jlucene.parsers.ParserUtil;
import com.elnenia.mcs.Function;
import com.elnenia.mcs.HttpExchangeImpl;
import com.elnenia.mcs.InputChannel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.TopFieldDocs;

/**
 * Takes an index, a list of queries, and aggregated stats buffers and returns the top results for
 * each query.
 */
@Function(name = "jlucene_search_with_stats")
public class SearchWithStats extends SearchOptions implements HttpHandler {
  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Logger logger = HttpExchangeImpl.getLogger(exchange);
    List<String> queryTexts = getBM25Queries();
    // A null or empty query list is rejected before any parsing or statistics reading.
    if (queryTexts == null || queryTexts.isEmpty()) {
      throw new IOException("Missing queries");
    }

    List<ColumnInfo> columnInfoList = getFields();

    FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);

    InputChannel[] auxFiles = HttpExchangeImpl.getAuxiliaryFiles(exchange);
    if (auxFiles == null || auxFiles.length != 1) {
      throw new IOException("Search request must contain one auxiliary file.");
    }

    Analyzer analyzer = getFtsIndexOptions().buildAnalyzer(columnInfoList);
    List<Query> queries = ParserUtil.parseBM25Queries(analyzer, columnInfoList, queryTexts);

    // The request body carries statistics in the RowdatStats form that the stats handlers write.
    RowdatStats rowdatStats = new RowdatStats(requestChannel);
    Map<String, CollectionStatistics> cStats = rowdatStats.getCollectionStats();
    Map<Term, TermStatistics> tStats = rowdatStats.getTermStats();

    // Must happen before getSearcher and search so both run while these statistics are set on the
    // thread.
    S2SearcherThreadLocal.set(cStats, tStats);

    try {
      S2Searcher searcher =
          (S2Searcher)
              JLucene.getGlobalContext(exchange)
                  .getSearcher(auxFiles[0], JLucene.shouldCacheIndex(exchange));
      TopFieldDocs[] results = new TopFieldDocs[queries.size()];

      for (int i = 0; i < queries.size(); i++) {
        long start = System.currentTimeMillis();
        // Context i pairs with query i, and results[i] keeps that same position in the response.
        TopFieldDocs docs = searcher.search(queries.get(i), getSearchContext(i));
        long elapsed = System.currentTimeMillis() - start;

        if (logger.isLoggable(Level.FINE)) {
          logger.fine(
              "Search for "
                  + queries.get(i)
                  + " found "
                  + docs.scoreDocs.length
                  + " results in "
                  + elapsed
                  + "ms");
        }

        results[i] = docs;
      }

      writeResponse(exchange, results, this);
    } finally {
      // Removal in finally keeps the statistics from leaking to the next request handled on this
      // thread, even when a search throws.
      S2SearcherThreadLocal.remove();
    }
  }

  private static void writeResponse(
      HttpExchange exchange, TopFieldDocs[] results, SearchOptions searchOptions)
      throws IOException {
    LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
    new SearchResponse(results).write(out, searchOptions);
    out.flush();
  }
}
