/*
 * Runs the server end to end through TestServer and checks each reply's status, its raw body
 * bytes, its little-endian data or its JSON text. Most tests reuse one instance from
 * TestServer.shared() and call it on its main socket or its control socket. Tests that need their
 * own environment variables or flags, or that stop the server, build a private TestServer. Those
 * tests either close it with try-with-resources or wait for it to stop.
 */
package com.elnenia.mcs;

import com.elnenia.jlucene.JLucene;
import com.elnenia.jlucene.TestServer;
import com.elnenia.jlucene.TestServer.Reply;
import com.google.common.io.LittleEndianDataInputStream;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ServerTest {

    @Test
    void startLogsAnswerAndListens() throws Exception {
        Path log = Files.createTempDirectory("jl-log").resolve("server.log");
        try (TestServer s = new TestServer(Map.of(), "-l", log.toString())) {
            assertEquals(200, s.call("jlucene_ping", null).status());
            // FileHandler with a count of 5 appends the generation to the name
            String text = Files.readString(Path.of(log + ".0"));
            assertTrue(text.contains("42 : Answer"), text);
        }
    }

    @Test
    void startWithoutTokenExits() throws Exception {
        // The test is skipped rather than failed when either token variable is set, because the
        // server would then find a token and keep running.
        assumeTrue(System.getenv("S2_JLUCENE_AUTH_TOKEN") == null && System.getenv("S2_MCS_AUTH_TOKEN") == null);
        Path socket = Files.createTempDirectory("jl-notoken").resolve("jl.sock");
        // The server logs from its own thread, so the collected messages go into a thread-safe
        // list.
        List<String> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                // getMessage gives the unformatted text, so the check below can match the exact
                // message string.
                messages.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger(JLucene.class.getName());
        logger.addHandler(handler);
        try {
            Thread thread = TestServer.start("-n", socket.toString(), "-t");
            // join returns after the timeout even if the thread is still running, so the next
            // assertion is what turns a hang into a failure.
            thread.join(30_000);
            assertFalse(thread.isAlive());
            // A server that exits this way must not leave its socket file behind.
            assertFalse(Files.exists(socket));
            assertTrue(messages.contains("Missing S2_MCS_AUTH_TOKEN"), messages.toString());
        } finally {
            logger.removeHandler(handler);
        }
    }

    @Test
    void pingInEveryForm() throws Exception {
        TestServer s = TestServer.shared();
        // The three forms are a plain call, the handshake form and a call on the control socket,
        // and each must answer with the little-endian int 1.
        for (Reply r : List.of(s.call("jlucene_ping", null), s.call("jlucene_ping", null, "--handshake"),
                s.call(s.control, "jlucene_ping", null))) {
            assertEquals(200, r.status());
            assertArrayEquals(new byte[]{1, 0, 0, 0}, r.body());
        }
    }

    @Test
    void descriptorsOverSeveralMessagesWithFileIds() throws Exception {
        TestServer s = TestServer.shared();
        // A one-byte file in the shared server's directory is sent with -i while the descriptors
        // are split over three messages.
        Path index = Files.write(Files.createTempFile(s.dir, "aux", ".bin"), new byte[]{7});
        Reply r = s.call("jlucene_ping", null, "-i", index.toString(), "--messages", "3",
                "--db-id", "0011223344556677", "--file-id", "00112233445566778899aabbccddeeff");
        assertEquals(200, r.status());
        assertEquals(1, r.data().readInt());
    }

    @Test
    void metricsAnswerJson() throws Exception {
        TestServer s = TestServer.shared();
        for (String function : List.of("metrics", "jlucene_metrics")) {
            // Both function names are tried on both sockets, which makes four calls, and each
            // reply's functions object must hold the name just called.
            for (Path socket : List.of(s.socket, s.control)) {
                Reply r = s.call(socket, function, null);
                assertEquals(200, r.status());
                JSONObject json = new JSONObject(r.text());
                assertTrue(json.getLong("requests") > 0);
                assertTrue(json.has("indexSearcherCache"));
                assertTrue(json.getJSONObject("functions").has(function), r.text());
            }
        }
    }

    @Test
    void sentinelWritesMetrics() throws Exception {
        Path file = Files.createTempDirectory("jl-sentinel").resolve("sentinel.json");
        try (TestServer s = new TestServer(Map.of("S2_JLUCENE_SENTINEL_DURATION", "1"), "-s", file.toString())) {
            // The first wait is longer so the server has time to start.
            assertTrue(awaitJson(file, 10_000).has("requests"));
            Files.delete(file);
            // rewritten within the 1 s period, not the default 5 s
            assertTrue(awaitJson(file, 3_000).has("connections"));
        }
    }

    /**
     * Polls every 50 ms until the file parses as JSON, and retries on any exception, such as a
     * missing or half-written file. A 3000 ms limit allows about 60 tries before the
     * AssertionError.
     */
    private static JSONObject awaitJson(Path file, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            try {
                return new JSONObject(Files.readString(file));
            } catch (Exception ex) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("no sentinel at " + file);
    }

    @Test
    void shutdownOnControlSocket() throws Exception {
        // Each function stops its server, so each needs a fresh one.
        for (String function : List.of("shutdown", "jlucene_shutdown")) {
            TestServer s = new TestServer(Map.of());
            assertEquals(200, s.call(s.control, function, null).status());
            assertTrue(s.awaitStop(10_000), function);
            // After the stop, connecting to the main socket must fail, because nothing is
            // listening there anymore.
            assertThrows(IOException.class, () -> {
                try (SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX)) {
                    ch.connect(UnixDomainSocketAddress.of(s.socket));
                }
            });
        }
    }

    @Test
    void idleServerStops() throws Exception {
        // No call is ever made, so the server is idle from the start and should stop after about 2
        // s, well inside the 10 s wait.
        TestServer s = new TestServer(Map.of("S2_JLUCENE_MAX_IDLE", "2"));
        assertTrue(s.awaitStop(10_000));
    }

    @Test
    void wrongOrMissingTokenIsUnauthorized() throws Exception {
        TestServer s = TestServer.shared();
        for (Reply r : List.of(s.call("jlucene_ping", null, "--token", "wrong"), s.callWithoutToken("jlucene_ping", null))) {
            assertEquals(401, r.status());
            assertEquals("User is not authorized", r.text());
        }
        // In the handshake form the response file is the caller's choice: nothing is written to it.
        Reply r = s.call("jlucene_ping", null, "--handshake", "--token", "wrong");
        assertEquals(401, r.status());
        assertEquals(0, r.body().length);
    }

    @Test
    void controlRouteIsUnknownOnMainSocket() throws Exception {
        TestServer s = TestServer.shared();
        Reply r = s.call("shutdown", null);
        assertEquals(500, r.status());
        assertEquals("Invalid route shutdown", r.text());
        // An unknown route gives 500 but must leave the shared server running for the other tests.
        assertTrue(s.isRunning());
    }

    @Test
    void testEchoEchoesParamAndLong() throws Exception {
        // The body is one 8-byte little-endian long.
        byte[] body = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(1234567890123L).array();
        Reply r = TestServer.shared().call("testEcho", body, "-p", "testParam=x");
        assertEquals(200, r.status());
        LittleEndianDataInputStream in = r.data();
        // The reply holds the testParam value first, as a string with a null indicator, and then
        // the long echoed back.
        assertEquals("x", Rowdat.readStringWithNullIndicator(in));
        assertEquals(1234567890123L, in.readLong());
    }
}
