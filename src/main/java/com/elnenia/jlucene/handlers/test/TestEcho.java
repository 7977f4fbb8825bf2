/*
 * Echoes a request back: the response holds the testParam query value, written with a null
 * indicator, followed by the first little-endian long of the request body.
 */
package com.elnenia.jlucene.handlers.test;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.mcs.Function;
import com.elnenia.mcs.Rowdat;
import com.elnenia.mcs.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

@Function(name = "testEcho", test = true)
public class TestEcho implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String param = Util.getParam(exchange.getRequestURI(), "testParam");
        LittleEndianDataInputStream in = new LittleEndianDataInputStream(exchange.getRequestBody());
        long longValue = in.readLong();
        // Headers must go out before the body is written; length 0 lets the response stream be of
        // any length.
        exchange.sendResponseHeaders(200, 0);
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        Rowdat.writeStringWithNullIndicator(out, param);
        out.writeLong(longValue);
    }
}
