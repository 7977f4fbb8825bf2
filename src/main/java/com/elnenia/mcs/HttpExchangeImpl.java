/*
 * Adapts an S2Request to the com.sun.net.httpserver HttpExchange API, so ordinary HttpHandler code
 * can serve socket calls. Body streams are created on first use from the request and cached under
 * the instance lock, and later calls return the same stream until setStreams replaces it. The
 * static helpers cast an exchange back to this class to reach the request's channels, length,
 * auxiliary files and logger. They throw ClassCastException for an exchange of any other class.
 */
package com.elnenia.mcs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Presents one socket call to a handler as an exchange: the URI is the function name with its
 * query, the request body is the request file and the response body the response file. There are
 * no headers or addresses. The request owns the files, so close() leaves them open.
 */
public class HttpExchangeImpl extends HttpExchange {
    private final S2Request request;
    private final Logger logger;
    private final Headers requestHeaders = new Headers();
    private final Headers responseHeaders = new Headers();
    /**
     * This is a concurrent map because handlers may touch attributes from several threads. It
     * cannot hold null values, which is why setAttribute removes the entry instead.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private InputStream requestBody;
    private OutputStream responseBody;
    /**
     * Stays -1 until a handler calls sendResponseHeaders.
     */
    private int responseCode = -1;

    public HttpExchangeImpl(S2Request request, Logger logger) {
        this.request = request;
        this.logger = logger;
    }

    public static Logger getLogger(HttpExchange exchange) {
        return ((HttpExchangeImpl) exchange).logger;
    }

    public static FileChannel getRequestChannel(HttpExchange exchange) {
        return ((HttpExchangeImpl) exchange).request.getRequestIn();
    }

    public static InputChannel[] getAuxiliaryFiles(HttpExchange exchange) {
        return ((HttpExchangeImpl) exchange).request.getAuxFileChannels();
    }

    // A new channel on the request file, positioned at 0; the request closes it.
    public static FileChannel getDuplicateRequest(HttpExchange exchange) throws IOException {
        return ((HttpExchangeImpl) exchange).request.getDuplicateRequest();
    }

    public static long getRequestLength(HttpExchange exchange) {
        return ((HttpExchangeImpl) exchange).request.getLength();
    }

    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public URI getRequestURI() {
        // URI.create throws IllegalArgumentException if the function name with its query is not
        // valid URI syntax.
        return URI.create(request.getFunctionName());
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public HttpContext getHttpContext() {
        // There is no context, so a handler that dereferences this result fails with
        // NullPointerException.
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public synchronized InputStream getRequestBody() {
        if (requestBody == null) {
            // The stream reads from the channel's current position; it does not seek to 0 first.
            requestBody = Channels.newInputStream(request.getRequestIn());
        }
        return requestBody;
    }

    @Override
    public synchronized OutputStream getResponseBody() {
        if (responseBody == null) {
            responseBody = request.getResponseOut();
        }
        return responseBody;
    }

    // Only records the code; the length is not used, the server counts the bytes written.
    @Override
    public void sendResponseHeaders(int rCode, long responseLength) {
        responseCode = rCode;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return null;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return null;
    }

    @Override
    public String getProtocol() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // A null value removes the entry, since a ConcurrentHashMap cannot store null.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public synchronized void setStreams(InputStream i, OutputStream o) {
        // A null argument keeps the current stream, so a caller can replace just one side.
        if (i != null) {
            requestBody = i;
        }
        if (o != null) {
            responseBody = o;
        }
    }

    @Override
    public HttpPrincipal getPrincipal() {
        return null;
    }
}
