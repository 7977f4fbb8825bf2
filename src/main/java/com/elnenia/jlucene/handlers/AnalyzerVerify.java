package com.elnenia.jlucene.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.options.ColumnInfoOptions;
import com.elnenia.mcs.Function;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

/**
 * procedure that just takes the analyzer options and builds the analyzer to check if it's valid.
 * returns true if building the analyzer succeeded.
 */
@Function(name = "jlucene_analyzer_verify")
public class AnalyzerVerify extends ColumnInfoOptions implements HttpHandler {

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    List<ColumnInfo> columnInfoList = getFields();
    // An invalid analyzer configuration surfaces as an exception from buildAnalyzer, so the body
    // is never false; success writes a single true.
    getFtsIndexOptions().buildAnalyzer(columnInfoList);

    LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
    out.writeBoolean(true);
    out.flush();
    out.close();
  }
}
