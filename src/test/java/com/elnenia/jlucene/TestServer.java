/*
 * Runs the server inside the test JVM on socket files in a temp folder, and reaches it by starting
 * the python host script as a child process for each call. The constructor sets the auth token and
 * any settings as system properties, starts the server thread, polls until both socket files exist
 * and then clears the properties. Each call writes the body to a request file and passes the token
 * and options on the script's command line. It then reads the status from the script's stderr and
 * the body from its output file. rowdat builds index request bodies in the row format that index
 * sends to jlucene_index.
 */
package com.elnenia.jlucene;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.mcs.Rowdat;
import com.elnenia.mcs.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts JLucene in this JVM with its own arguments, as main does, on sockets in a temp folder and in
 * test mode, and calls it through the host stand-in (stubs/host.py).
 */
public class TestServer implements AutoCloseable {
    /**
     * Token given to the server at start and sent with --token on each call.
     */
    public static final String TOKEN = "test-token";
    /**
     * Created on first use by shared(), under the class lock.
     */
    private static TestServer shared;

    /**
     * Temp folder holding the sockets and every request, response, status and index file.
     */
    public final Path dir;
    public final Path socket;
    public final Path control;
    /**
     * The server thread; isRunning, awaitStop and close judge the server by whether it is alive.
     */
    private final Thread thread;

    /**
     * Status and raw body of one call. data() reads the body as the little-endian values the tests
     * decode.
     */
    public record Reply(int status, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public LittleEndianDataInputStream data() {
            return new LittleEndianDataInputStream(new ByteArrayInputStream(body));
        }
    }

    /** One server for the tests that need no settings of their own. */
    public static synchronized TestServer shared() throws Exception {
        if (shared == null) {
            shared = new TestServer(Map.of());
        }
        return shared;
    }

    /** Settings are JVM system properties while the server starts (test mode reads them first). */
    public TestServer(Map<String, String> settings, String... extraArgs) throws Exception {
        dir = Files.createTempDirectory("jlucene-test");
        socket = dir.resolve("jl.sock");
        control = dir.resolve("control.sock");
        System.setProperty("S2_JLUCENE_AUTH_TOKEN", TOKEN);
        settings.forEach(System::setProperty);
        List<String> args = new ArrayList<>(List.of("-n", socket.toString(), "-c", control.toString(), "-t"));
        args.addAll(List.of(extraArgs));
        thread = start(args.toArray(new String[0]));
        try {
            // Polls every 20 ms for up to 30 s until both socket files exist, and fails early if
            // the server thread has died.
            long deadline = System.currentTimeMillis() + 30_000;
            while (!(Files.exists(socket) && Files.exists(control))) {
                if (System.currentTimeMillis() > deadline || !thread.isAlive()) {
                    throw new IllegalStateException("JLucene did not start");
                }
                Thread.sleep(20);
            }
        } finally {
            // Cleared whether or not the start succeeded, so servers started later do not inherit
            // these properties.
            System.clearProperty("S2_JLUCENE_AUTH_TOKEN");
            settings.keySet().forEach(System::clearProperty);
        }
    }

    /** Runs JLucene on a thread with the environment aliases that main adds. */
    public static Thread start(String... args) {
        JLucene jlucene = new JLucene();
        jlucene.addEnvironmentAlias("S2_MCS_MAX_CONN", "S2_JLUCENE_MAX_CONN");
        jlucene.addEnvironmentAlias("S2_MCS_MAX_IDLE", "S2_JLUCENE_MAX_IDLE");
        jlucene.addEnvironmentAlias("S2_MCS_SENTINEL_DURATION", "S2_JLUCENE_SENTINEL_DURATION");
        jlucene.addEnvironmentAlias("S2_MCS_AUTH_TOKEN", "S2_JLUCENE_AUTH_TOKEN");
        // Server.startServer runs on the new thread, so start returns as soon as the thread is
        // running.
        Thread thread = new Thread(() -> Server.startServer(jlucene, args), "jlucene-test");
        thread.start();
        return thread;
    }

    public boolean isRunning() {
        return thread.isAlive();
    }

    /**
     * Waits at most millis for the server thread to end, then reports whether it has.
     */
    public boolean awaitStop(long millis) throws InterruptedException {
        thread.join(millis);
        return !thread.isAlive();
    }

    public Reply call(String function, byte[] body, String... options) throws Exception {
        return call(socket, function, body, options);
    }

    /**
     * Puts --token and the test token ahead of the caller's options on every call made through
     * here.
     */
    public Reply call(Path socketPath, String function, byte[] body, String... options) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("--token", TOKEN));
        cmd.addAll(List.of(options));
        return run(socketPath, function, body, cmd);
    }

    /** A call whose URI carries no token. */
    public Reply callWithoutToken(String function, byte[] body) throws Exception {
        return run(socket, function, body, List.of());
    }

    private Reply run(Path socketPath, String function, byte[] body, List<String> options) throws Exception {
        Path request = Files.createTempFile(dir, "request", ".bin");
        // A null body is sent as an empty request file.
        Files.write(request, body == null ? new byte[0] : body);
        Path output = Files.createTempFile(dir, "response", ".bin");
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/host.py", socketPath.toString(), function,
                "-r", request.toString(), "-o", output.toString()));
        cmd.addAll(options);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The child gets no token from the environment, so the token reaches the script only
        // through --token, and callWithoutToken really carries none.
        pb.environment().remove("S2_JLUCENE_AUTH_TOKEN");
        Path errors = Files.createTempFile(dir, "status", ".txt");
        // Stdout is dropped; stderr goes to a file because the status is parsed from it.
        Process p = pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(errors.toFile()).start();
        // A script still running after 60 s is killed and the call fails.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("host stand-in timed out: " + cmd);
        }
        String err = Files.readString(errors);
        // The last "status " in stderr wins; the number after it, up to the first whitespace, is
        // the status. For example, stderr ending in "status 500\n" gives 500.
        int at = err.lastIndexOf("status ");
        if (at < 0) {
            throw new IllegalStateException("no status from host stand-in: " + err);
        }
        int status = Integer.parseInt(err.substring(at + 7).trim().split("\\s")[0]);
        return new Reply(status, Files.readAllBytes(output));
    }

    /** Builds an index with jlucene_index and returns its file; options name the columns (-p f=...). */
    public Path index(byte[] rows, String... options) throws Exception {
        // Any status other than 200 fails, using the reply text as the message.
        Reply reply = call("jlucene_index", rows, options);
        if (reply.status() != 200) {
            throw new IllegalStateException(reply.text());
        }
        Path file = Files.createTempFile(dir, "index", ".bin");
        Files.write(file, reply.body());
        return file;
    }

    /**
     * A Rowdat index request. Each row is its id, then one value per column: a String, a String[]
     * (a multi-valued column), a byte[] (a BSON value) or null.
     */
    public static byte[] rowdat(Object[]... rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(bytes);
        // Header of two ints, 1 then 0, ahead of the rows.
        out.writeInt(1);
        out.writeInt(0);
        for (Object[] row : rows) {
            // Row id as a long; then each column starts with a long count of its values.
            out.writeLong(((Number) row[0]).longValue());
            for (int i = 1; i < row.length; i++) {
                // A byte[] column is always one value: a zero byte, then its length as a long and
                // the raw bytes.
                if (row[i] instanceof byte[] b) {
                    out.writeLong(1);
                    out.writeByte(0);
                    out.writeLong(b.length);
                    out.write(b);
                } else {
                    // A single String goes as a one-value list. Each value, including null, is
                    // written with its null indicator.
                    String[] values = row[i] instanceof String[] list ? list : new String[]{(String) row[i]};
                    out.writeLong(values.length);
                    for (String value : values) {
                        Rowdat.writeStringWithNullIndicator(out, value);
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() throws Exception {
        // Only a live server is sent shutdown, through the control socket, and then given up to 30
        // s to stop.
        if (thread.isAlive()) {
            call(control, "shutdown", null);
            awaitStop(30_000);
        }
    }
}
