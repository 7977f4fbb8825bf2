package com.elnenia.mcs;

import com.google.common.reflect.ClassPath;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Util {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Util() {
    }

    /**
     * In test mode a JVM system property of the same name is looked up before the environment.
     */
    public static String getGlobalProperty(String key, boolean isTest) {
        String value = null;
        if (isTest) {
            value = System.getProperty(key);
        }
        if (value == null) {
            value = System.getenv(key);
        }
        return value;
    }

    // The first key that has a value wins.
    public static String getGlobalProperty(String[] keys, boolean isTest) {
        for (String key : keys) {
            String value = getGlobalProperty(key, isTest);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static int getGlobalPropertyAsInt(String key, int defaultValue, boolean isTest) {
        return getGlobalPropertyAsInt(new String[]{key}, defaultValue, isTest);
    }

    // An unset or unparsable value gives the default.
    public static int getGlobalPropertyAsInt(String[] keys, int defaultValue, boolean isTest) {
        String value = getGlobalProperty(keys, isTest);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static Duration getGlobalPropertyAsDuration(String key, Duration defaultValue, boolean isTest) {
        return getGlobalPropertyAsDuration(new String[]{key}, defaultValue, isTest);
    }

    // The value is a whole number of seconds; an unset or unparsable value gives the default.
    public static Duration getGlobalPropertyAsDuration(String[] keys, Duration defaultValue, boolean isTest) {
        String value = getGlobalProperty(keys, isTest);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Duration.ofSeconds(Long.parseLong(value.trim()));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static void closeAndIgnore(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * The top-level classes of exactly this package (not of its subpackages), or null when it has
     * none on the class path.
     */
    public static Set<Class<?>> findAllClasses(String packageName) throws IOException {
        ClassLoader loader = Util.class.getClassLoader();
        Set<Class<?>> classes = new HashSet<>();
        for (ClassPath.ClassInfo info : ClassPath.from(loader).getTopLevelClasses(packageName)) {
            classes.add(info.load());
        }
        return classes.isEmpty() ? null : classes;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /**
     * The URL-decoded query parameters. A repeated key keeps all its values in order; a key
     * without '=' has the value "".
     */
    public static Map<String, List<String>> splitQuery(URI uri) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.computeIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static String getParam(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null || values.isEmpty() ? null : values.getFirst();
    }

    public static String getParam(URI uri, String key) {
        return getParam(splitQuery(uri), key);
    }

    /**
     * The URI as text with the values of the given keys replaced, for logging.
     */
    public static String redact(URI uri, String[] keys) {
        String query = uri.getRawQuery();
        if (query == null) {
            return uri.toString();
        }
        Set<String> redacted = Set.of(keys);
        StringBuilder sb = new StringBuilder();
        for (String pair : query.split("&", -1)) {
            if (!sb.isEmpty()) {
                sb.append('&');
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (eq >= 0 && redacted.contains(URLDecoder.decode(key, StandardCharsets.UTF_8))) {
                sb.append(key).append("=***");
            } else {
                sb.append(pair);
            }
        }
        String s = uri.toString();
        return s.substring(0, s.indexOf('?') + 1) + sb;
    }

    public static void writeLong(WritableByteChannel ch, long v) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(v);
        bb.flip();
        while (bb.hasRemaining()) {
            ch.write(bb);
        }
    }

    /**
     * The socket's descriptor number, read by reflection from the JDK's channel implementation
     * (needs --add-opens java.base/sun.nio.ch).
     */
    public static int getSocketHandle(SocketChannel ch) throws IOException {
        try {
            Field f = ch.getClass().getDeclaredField("fdVal");
            f.setAccessible(true);
            return f.getInt(ch);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new IOException("Unable to get the socket descriptor: " + ex, ex);
        }
    }

    /**
     * A new channel for reading the file behind the descriptor, at position 0. The descriptor
     * itself stays open; the caller closes the channel.
     */
    public static FileChannel getRequestFile(int fd) throws IOException {
        return FileChannel.open(Path.of("/proc/self/fd/" + fd), StandardOpenOption.READ);
    }

    // As getRequestFile, for writing; the file is not truncated.
    public static FileChannel getResponseFile(int fd) throws IOException {
        return FileChannel.open(Path.of("/proc/self/fd/" + fd), StandardOpenOption.WRITE);
    }
}
