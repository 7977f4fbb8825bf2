package com.elnenia.mcs.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.mcs.Function;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

@Function(name = "jlucene_ping", control = true)
public class Ping implements HttpHandler {

  /**
   * Answers every request the same way, never reading the method, URI or body.
   */
  @Override
  public void handle(HttpExchange exchange) throws IOException {
    // Guava's stream writes low byte first, so the int 1 goes out as bytes 01 00 00 00.
    LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
    // Replies with the little-endian int 1. Nothing is flushed or closed here.
    out.writeInt(1);
  }
}
