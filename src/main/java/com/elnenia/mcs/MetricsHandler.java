/*
 * Answers a metrics call by writing the server's metrics JSON, UTF-8 encoded, to the response
 * body.
 */
package com.elnenia.mcs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MetricsHandler implements HttpHandler {
    private final Server server;

    public MetricsHandler(Server server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String json;
        try {
            json = server.getMetrics();
        } catch (IOException ex) {
            // An IOException passes through unchanged; any other exception is wrapped, because
            // handle may only throw IOException.
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        exchange.getResponseBody().write(json.getBytes(StandardCharsets.UTF_8));
    }
}
