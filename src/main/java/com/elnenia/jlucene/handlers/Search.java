/*
 * Runs one text query against a single index passed as the request's only auxiliary file and
 * writes the top hits back. The query string is parsed with an analyzer built from the column
 * definitions and a parser that is given the index reader and the search options, then its fields
 * are checked against those columns before the search. Parse failures are rethrown as IOException;
 * other failures propagate unchanged.
 */
package com.elnenia.jlucene.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.JLucene;
import com.elnenia.jlucene.S2Searcher;
import com.elnenia.jlucene.S2SearcherThreadLocal;
import com.elnenia.jlucene.SearchContext;
import com.elnenia.jlucene.SearchResponse;
import com.elnenia.jlucene.options.SearchOptions;
import com.elnenia.jlucene.parsers.CustomParamQueryParser;
import com.elnenia.jlucene.parsers.ParserUtil;
import com.elnenia.mcs.Function;
import com.elnenia.mcs.HttpExchangeImpl;
import com.elnenia.mcs.InputChannel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopFieldDocs;

/** Takes an index and a query and runs a search. */
@Function(name = "jlucene_search")
public class Search extends SearchOptions implements HttpHandler {

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String query = getQuery();
    if (query == null) {
      throw new IOException("Missing query parameter");
    }
    List<ColumnInfo> columnInfoList = getFields();

    InputChannel[] auxFiles = HttpExchangeImpl.getAuxiliaryFiles(exchange);
    // Exactly one auxiliary file is accepted, the index to search; none or several are rejected.
    if (auxFiles == null || auxFiles.length != 1) {
      throw new IOException("Search request must contain one auxiliary file.");
    }

    Logger logger = HttpExchangeImpl.getLogger(exchange);

    // Clears any statistics a stats-driven search left on this thread through
    // S2SearcherThreadLocal.set, so they do not carry over into this request.
    S2SearcherThreadLocal.remove();

    S2Searcher searcher =
        (S2Searcher)
            JLucene.getGlobalContext(exchange)
                .getSearcher(auxFiles[0], JLucene.shouldCacheIndex(exchange));
    Analyzer analyzer = getFtsIndexOptions().buildAnalyzer(columnInfoList);
    CustomParamQueryParser queryParser =
        new CustomParamQueryParser(analyzer, searcher.getIndexReader());
    Query queryObj;
    SearchContext context = getSearchContext();

    TopFieldDocs docs;
    try {
      // Options must be set before parse so they apply to this query.
      queryParser.setSearchOptions(getSearchOptions());
      queryObj = queryParser.parse(query);
      // Rejects a parsed query that refers to fields outside the column list before any search
      // runs.
      ParserUtil.validateFields(queryObj, columnInfoList);

      long start = System.currentTimeMillis();
      docs = searcher.search(queryObj, context);
      long elapsed = System.currentTimeMillis() - start;

      if (logger.isLoggable(Level.FINE)) {
        logger.fine(
            "Search for "
                + query
                + " found "
                + docs.scoreDocs.length
                + " results in "
                + elapsed
                + "ms");
      }
    } catch (ParseException e) {
      e.printStackTrace();
      throw new IOException(e);
    }

    writeResponse(exchange, docs, this);
  }

  private static void writeResponse(
      HttpExchange exchange, TopFieldDocs result, SearchOptions searchOptions) throws IOException {
    LittleEndianDataOutputStream out =
        new LittleEndianDataOutputStream(new BufferedOutputStream(exchange.getResponseBody()));
    // SearchResponse is given the options as well as the hits; the flush pushes the buffered bytes
    // out to the response body.
    new SearchResponse(result).write(out, searchOptions);
    out.flush();
  }
}
