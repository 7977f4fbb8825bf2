/*
 * Tests the option framework, which fills @Option fields from URI query parameters or JSON objects
 * by name or alias. Filling covers range checks, enum and boolean parsing, lists, arrays and
 * nested JsonParser values, and a validator runs after each fill. Further tests cover query string
 * splitting and redaction, and the Rowdat format that keeps null apart from empty strings. The
 * last test covers FDReaderState's limits on received descriptors. It uses raw descriptors
 * detached from streams, so the test can check through /proc whether the state closed them.
 */
package com.elnenia.mcs;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class FrameworkRulesTest {
    enum Color { RED, GREEN }

    /**
     * Nested option type. A value starting with '{' makes parseJson return null, and the tests
     * show such values are then filled field by field from the JSON. Any other value becomes the
     * name.
     */
    static class Inner implements JsonParser {
        @Option(aliases = "n") String name;
        /**
         * Only a max is given; the refusal of -1 shows the lower bound is 0.
         */
        @Option(max = 5) int size;

        public JsonParser parseJson(String value) {
            if (value.startsWith("{")) {
                return null;
            }
            Inner inner = new Inner();
            inner.name = value;
            return inner;
        }

        /**
         * Message reported for malformed JSON given to this type.
         */
        public String getParsingErrorMessage(JSONException ex) {
            return "bad inner";
        }
    }

    /**
     * Options declared on a superclass are filled too.
     */
    static class Base {
        @Option(aliases = "b") String base;
    }

    /**
     * One field of each supported kind; validate runs after filling and refuses a count of 7.
     */
    static class Opts extends Base implements OptionValidator {
        @Option(aliases = "s") String text;
        @Option(min = 1, max = 10) int count = 1;
        @Option(min = -5, max = Long.MAX_VALUE) long big;
        @Option boolean flag;
        @Option Color color;
        @Option(aliases = "w") List<String> words;
        @Option long[] ids;
        @Option Inner inner;
        @Option List<Inner> inners;
        @Option Inner[] innerArray;
        /**
         * Not an option; only validate sets it, proving that it ran.
         */
        boolean validated;

        public void validate() throws IOException {
            if (count == 7) {
                throw new IOException("seven");
            }
            validated = true;
        }
    }

    /**
     * Builds a parsed query from name, value pairs; a repeated name collects its values in order.
     */
    private static Map<String, List<String>> query(String... pairs) {
        Map<String, List<String>> q = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            q.computeIfAbsent(pairs[i], k -> new ArrayList<>()).add(pairs[i + 1]);
        }
        return q;
    }

    /**
     * Returns the message of whatever populateOptions throws for these pairs.
     */
    private static String fails(Object o, String... pairs) {
        return assertThrows(Exception.class, () -> URIOptions.populateOptions(o, query(pairs))).getMessage();
    }

    @Test
    void uriFillsEveryTypeByNameOrAlias() throws Exception {
        Opts o = new Opts();
        // token is not an Opts field. In a URI it is skipped, whereas in JSON it is refused.
        URIOptions.populateOptions(o, query("s", "hi", "count", "3", "big", "-5", "flag", "TRUE", "color", "green",
                "w", "a", "w", "b", "ids", "1", "ids", "2", "inner", "plain", "inners", "{\"n\":\"a\",\"size\":5}",
                "inners", "q", "innerArray", "r", "b", "x", "token", "secret"));
        assertEquals("hi", o.text);
        assertEquals(3, o.count);
        assertEquals(-5, o.big);
        assertTrue(o.flag);
        assertEquals(Color.GREEN, o.color);
        assertEquals(List.of("a", "b"), o.words);
        assertArrayEquals(new long[]{1, 2}, o.ids);
        // "plain" has no brace, so parseJson names it directly. The JSON inners entry uses the
        // alias n together with the field size.
        assertEquals("plain", o.inner.name);
        assertEquals("a", o.inners.get(0).name);
        assertEquals(5, o.inners.get(0).size);
        assertEquals("q", o.inners.get(1).name);
        assertEquals("r", o.innerArray[0].name);
        assertEquals("x", o.base);
        assertTrue(o.validated);
        // hasOptions is true for a type that only inherits @Option fields and false for a plain
        // String.
        assertTrue(URIOptions.hasOptions(new Base() { }));
        assertFalse(URIOptions.hasOptions("no options"));
    }

    @Test
    void uriRefusesBadValues() {
        assertEquals("Option 'count' must be between 1 and 10", fails(new Opts(), "count", "0"));
        assertEquals("Option 'count' must be between 1 and 10", fails(new Opts(), "count", "11"));
        // -5 was accepted earlier and -6 fails, so the lower bound is inclusive.
        assertEquals("Option 'big' must be between -5 and " + Long.MAX_VALUE, fails(new Opts(), "big", "-6"));
        assertEquals("Option 'size' must be between 0 and 5", fails(new Inner(), "size", "-1"));
        // A non-numeric int fails. The boolean "yes" is refused though "TRUE" was accepted, and
        // "blue" fails though "green" matched GREEN.
        fails(new Inner(), "size", "x");
        fails(new Opts(), "flag", "yes");
        fails(new Opts(), "color", "blue");
        // "{bad" starts with a brace, so it is parsed as JSON, and the failure carries Inner's own
        // message.
        assertEquals("bad inner", fails(new Opts(), "inner", "{bad"));
        // The validator's exception is passed on with its message.
        assertEquals("seven", fails(new Opts(), "count", "7"));
    }

    @Test
    void jsonFillsAndRefusesUnknownKeys() throws Exception {
        Opts o = new Opts();
        // JSON keys accept aliases as well. An inners element may be a string handed to parseJson
        // or an object of fields.
        URIOptions.handleJSON(o, new JSONObject("{\"s\":\"hi\",\"count\":2,\"w\":[\"a\",\"b\"],\"ids\":[3],"
                + "\"inner\":{\"n\":\"z\",\"size\":4},\"inners\":[\"q\",{\"name\":\"y\"}]}"));
        assertEquals("hi", o.text);
        assertEquals(2, o.count);
        assertEquals(List.of("a", "b"), o.words);
        assertArrayEquals(new long[]{3}, o.ids);
        assertEquals("z", o.inner.name);
        assertEquals(4, o.inner.size);
        assertEquals("y", o.inners.get(1).name);
        assertTrue(o.validated);
        assertEquals("Unknown option 'token'",
                assertThrows(IOException.class, () -> URIOptions.handleJSON(new Opts(), new JSONObject("{\"token\":1}"))).getMessage());
        // A list field given a single string is refused.
        assertThrows(IOException.class, () -> URIOptions.handleJSON(new Opts(), new JSONObject("{\"w\":\"a\"}")));
        // Nested objects get the same checks: size 6 exceeds Inner's max of 5, and the unknown key
        // x is refused.
        assertThrows(IOException.class, () -> URIOptions.handleJSON(new Opts(), new JSONObject("{\"inner\":{\"size\":6}}")));
        assertThrows(IOException.class, () -> URIOptions.handleJSON(new Opts(), new JSONObject("{\"inner\":{\"x\":1}}")));
    }

    @Test
    void splitQueryDecodesAndKeepsRepeats() {
        // Names and values are percent-decoded, so %26%3D becomes &= and k%3D becomes k=. A name
        // with no '=' gets an empty string, and repeated names keep their values in order.
        Map<String, List<String>> q = Util.splitQuery(URI.create("f?a=1&a=x%20y&b&c=%26%3D&k%3D=v"));
        assertEquals(List.of("1", "x y"), q.get("a"));
        assertEquals(List.of(""), q.get("b"));
        assertEquals(List.of("&="), q.get("c"));
        assertEquals(List.of("v"), q.get("k="));
        // getParam gives the first value, or null when the name is absent.
        assertEquals("1", Util.getParam(q, "a"));
        assertNull(Util.getParam(q, "z"));
        // A URI with no query gives an empty map.
        assertTrue(Util.splitQuery(URI.create("f")).isEmpty());
    }

    @Test
    void redactHidesOnlyGivenKeys() {
        String[] keys = {"token"};
        // Every token value is masked and other values keep their encoded form. tokens is left
        // alone, although it starts with token.
        assertEquals("f?token=***&q=a%20b&token=***&tokens=t", Util.redact(URI.create("f?token=s&q=a%20b&token=t&tokens=t"), keys));
        // A URI with no query comes back unchanged.
        assertEquals("f", Util.redact(URI.create("f"), keys));
    }

    @Test
    void rowdatRoundTripWithNulls() throws Exception {
        // The same list is written twice: it is read back once as strings and once as byte
        // buffers.
        List<String> values = Arrays.asList("héllo", null, "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(bytes);
        for (int i = 0; i < 2; i++) {
            out.writeLong(values.size());
            for (String value : values) {
                Rowdat.writeStringWithNullIndicator(out, value);
            }
        }
        LittleEndianDataInputStream in = new LittleEndianDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Null stays distinct from the empty string.
        assertEquals(values, Rowdat.readStrings(in));
        List<ByteBuffer> buffers = Rowdat.readByteBuffers(in);
        assertEquals(ByteBuffer.wrap("héllo".getBytes(StandardCharsets.UTF_8)), buffers.get(0));
        // é takes two bytes in UTF-8, so "héllo" is 6 bytes, and the buffer's backing array holds
        // exactly those bytes.
        assertEquals(6, buffers.get(0).array().length);
        assertNull(buffers.get(1));
        // The empty string becomes a zero-length buffer, not null.
        assertEquals(0, buffers.get(2).remaining());
    }

    // A descriptor the test owns: the stream's FileDescriptor is detached before it closes.
    private static int[] rawFds(int n) throws Exception {
        Path file = Files.createTempFile("fd", ".bin");
        // Reads FileDescriptor's private int fd field by reflection to get each raw number.
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        int[] fds = new int[n];
        for (int i = 0; i < n; i++) {
            // Each pass opens the same temp file again, giving a new descriptor number.
            try (FileInputStream in = new FileInputStream(file.toFile())) {
                fds[i] = field.getInt(in.getFD());
                field.setInt(in.getFD(), -1);
            }
        }
        return fds;
    }

    /**
     * On Linux, /proc/self/fd lists this process's open descriptors, so a missing entry means that
     * number is closed. NOFOLLOW_LINKS checks the entry itself, not the file it points at.
     */
    private static void assertClosed(int... fds) {
        for (int fd : fds) {
            assertFalse(Files.exists(Path.of("/proc/self/fd/" + fd), LinkOption.NOFOLLOW_LINKS), "fd " + fd);
        }
    }

    @Test
    void fdReaderStateRefusals() throws Exception {
        // The messages below show that the first argument bounds the number of descriptors and the
        // second the number of messages; a state built with 1, 1 is refused.
        assertThrows(IOException.class, () -> new S2Request.FDReaderState(1, 1));

        S2Request.FDReaderState state = new S2Request.FDReaderState(2, 1);
        int[] three = rawFds(3);
        // Three descriptors against a limit of two: the call is refused, and the state closes all
        // three.
        assertEquals("More than 2 FDs received", assertThrows(IOException.class, () -> state.processNewFDs(three, 3)).getMessage());
        assertClosed(three);
        int[] one = rawFds(1);
        // The refused call above still counted as a message, so this one exceeds the limit of one;
        // its descriptor is closed as well.
        assertEquals("More than 1 FD messages received", assertThrows(IOException.class, () -> state.processNewFDs(one, 1)).getMessage());
        assertClosed(one);

        S2Request.FDReaderState partial = new S2Request.FDReaderState(3, 2);
        int[] fds = rawFds(2);
        // One descriptor in the first of up to two messages: the state is still valid and expects
        // more.
        partial.processNewFDs(new int[]{fds[0]}, 1);
        partial.validate();
        assertTrue(partial.expectingMoreMessages());
        partial.processNewFDs(new int[]{fds[1]}, 1);
        // Both messages are used up but the read is not complete, so validate now fails.
        assertFalse(partial.isReadComplete());
        assertThrows(IOException.class, partial::validate);
        // cleanup closes the descriptors the state took, which assertClosed then confirms.
        partial.cleanup();
        assertClosed(fds);
    }
}
