/*
 * Handles a shutdown call by asking the server to shut down, then recording status 200 with a
 * response length of 0.
 */
package com.elnenia.mcs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class ShutdownHandler implements HttpHandler {
    private final Server server;

    public ShutdownHandler(Server server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        server.shutdown();
        exchange.sendResponseHeaders(200, 0);
    }
}
