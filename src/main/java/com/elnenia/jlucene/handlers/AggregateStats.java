/*
 * Answers a request by reading statistics from the request body channel through
 * RowdatStats.getStatsForAggregate, which is also given the exchange logger, and writing the
 * resulting RowdatStats back to the response body in little-endian byte order.
 */
package com.elnenia.jlucene.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.RowdatStats;
import com.elnenia.mcs.Function;
import com.elnenia.mcs.HttpExchangeImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

/**
 * Returns aggregate collection and term statistics from the statistics in the request, as used for
 * BM25 relevance ranking.
 */
@Function(name = "jlucene_aggregate_stats")
public class AggregateStats implements HttpHandler {
  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Logger logger = HttpExchangeImpl.getLogger(exchange);
    FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);
    RowdatStats rowdatStats = RowdatStats.getStatsForAggregate(requestChannel, logger);
    writeResponse(exchange, rowdatStats);
  }

  private static void writeResponse(HttpExchange exchange, RowdatStats rowdatStats)
      throws IOException {
    LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
    rowdatStats.write(out);
    // Flush pushes the little-endian writer's bytes into the response body; the stream is not
    // closed here.
    out.flush();
  }
}
