/*
 * Tests jlucene_index and jlucene_search end to end through TestServer. Rows encoded by
 * TestServer.rowdat, or as an Arrow file, are indexed with the three column descriptions in COLS,
 * and ids runs a search and decodes the ids it matches. A second server with the index service
 * enabled is created lazily by service, shared by the tests that need it and closed after all
 * tests; it checks that batched indexing gives the same results and that batch offsets are
 * validated. Other tests compare jlucene_metrics counters before and after calls, and one follows
 * the temp files used to cache large indexes.
 */
package com.elnenia.jlucene;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowFileWriter;
import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IndexingTest {
    /**
     * title is a plain column, doc json and bs bson; the same list goes to both indexing and
     * searching so field names resolve the same way.
     */
    static final String[] COLS = {"-p", "f={\"name\":\"title\"}", "-p", "f={\"name\":\"doc\",\"type\":\"json\"}",
            "-p", "f={\"name\":\"bs\",\"type\":\"bson\"}"};
    /**
     * Each row is id, title, doc and bs. Row 1 has two title values, rows 3 to 5 have no doc, row
     * 4's bson has an extra byte appended by bson, and row 5's bs is built by hand; rowdatColumns
     * shows rows 4 and 5 are still searchable.
     */
    static final Object[][] ROWS = {
            {1L, new String[]{"red apple", "green pear"}, "{\"a\":{\"b\":\"blue sky\"}}", bson("{\"k\":{\"s\":\"gold\"}}")},
            {2L, "green apple", "{\"a\":{\"c\":\"blue\"}}", bson("{\"k\":{\"s\":\"iron\"},\"t\":\"gold\"}")},
            {3L, "apple green", null, null},
            {4L, "plum", null, bson("{\"0\":{\"k\":{\"s\":\"tin\"}},\"1\":\"silver\"}", 4)},
            {5L, "plum", null, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).putInt(6).put("brass".getBytes())
                    .put((byte) 0).put((byte) 2).array()}};
    static final String[] CACHE = {"--flags", "2", "--db-id", "7436000000000001", "--file-id", "00000000000000000000000000000006"};
    static TestServer service;

    /**
     * Encodes the JSON as raw BSON bytes; when a type is given, one more byte holding it is
     * appended after the document, whose own length prefix is left unchanged.
     */
    static byte[] bson(String json, int... type) {
        var buf = new RawBsonDocument(BsonDocument.parse(json), new BsonDocumentCodec()).getByteBuffer();
        byte[] bytes = new byte[buf.remaining() + type.length];
        buf.get(bytes, 0, buf.remaining());
        if (type.length > 0) {
            bytes[bytes.length - 1] = (byte) type[0];
        }
        return bytes;
    }

    /**
     * Created on first use and stopped by stop after all tests.
     */
    static TestServer service() throws Exception {
        if (service == null) {
            service = new TestServer(Map.of("S2_JLUCENE_USE_INDEX_SERVICE", "true"));
        }
        return service;
    }

    @AfterAll
    static void stop() throws Exception {
        if (service != null) {
            service.close();
        }
    }

    /**
     * Always indexes with COLS first, then any extra options.
     */
    static Path index(TestServer s, byte[] rows, String... options) throws Exception {
        return s.index(rows, Stream.concat(Stream.of(COLS), Stream.of(options)).toArray(String[]::new));
    }

    /**
     * The reply data must start with the long 1, then a hit count, then for each hit an id long
     * and a score double, which is read and dropped.
     */
    static List<Long> ids(TestServer s, Path index, String q, String... options) throws Exception {
        List<String> opts = new ArrayList<>(List.of("-i", index.toString(), "-p", "q=" + q));
        opts.addAll(List.of(COLS));
        opts.addAll(List.of(options));
        TestServer.Reply r = s.call("jlucene_search", null, opts.toArray(String[]::new));
        assertEquals(200, r.status(), r.text());
        var in = r.data();
        assertEquals(1, in.readLong());
        List<Long> ids = new ArrayList<>();
        for (long n = in.readLong(); n > 0; n--) {
            ids.add(in.readLong());
            in.readDouble();
        }
        return ids;
    }

    static JSONObject metrics(TestServer s, String key) throws Exception {
        return new JSONObject(s.call("jlucene_metrics", null).text()).getJSONObject(key);
    }

    @Test
    void rowdatColumns() throws Exception {
        TestServer s = TestServer.shared();
        Path index = index(s, TestServer.rowdat(ROWS));
        // title:apple matches rows 1 to 3, row 1 through its first value; the phrase "apple green"
        // matches only row 3 by default.
        assertEquals(List.of(1L, 2L, 3L), ids(s, index, "title:apple"));
        assertEquals(List.of(3L), ids(s, index, "title:\"apple green\""));
        assertEquals(List.of(1L), ids(s, index, "doc$a.b:blue"));
        assertEquals(List.of(1L), ids(s, index, "bs$k.s:gold"));
        // Without a path, bs:gold matches values at any depth: k.s in row 1 and t in row 2.
        assertEquals(List.of(1L, 2L), ids(s, index, "bs:gold"));
        assertEquals(List.of(4L), ids(s, index, "bs$k.s:tin"));
        assertEquals(List.of(4L, 5L), ids(s, index, "bs:silver OR bs:brass"));
        // With pg=0 the phrase also matches row 1, so "apple" ending its first title value and
        // "green" starting its second are then adjacent.
        Path noGap = index(s, TestServer.rowdat(ROWS), "-p", "pg=0");
        assertEquals(List.of(1L, 3L), ids(s, noGap, "title:\"apple green\""));
        // The phrase does not match across the two elements of the array k.
        Path repeated = index(s, TestServer.rowdat(new Object[]{6L, "kiwi", null, bson("{\"k\":[{\"s\":\"red\"},{\"s\":\"fox\"}]}")}));
        assertEquals(List.of(), ids(s, repeated, "bs$k.s:\"red fox\""));
    }

    @Test
    void arrowFile() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A two-row Arrow file with a BigInt _id column and a VarChar title column, ids 7 and 9.
        try (var alloc = new RootAllocator(); var id = new BigIntVector("_id", alloc);
             var title = new VarCharVector("title", alloc)) {
            id.allocateNew(2);
            title.allocateNew(2);
            id.set(0, 7);
            title.setSafe(0, "red apple".getBytes());
            id.set(1, 9);
            title.setSafe(1, "green pear".getBytes());
            id.setValueCount(2);
            title.setValueCount(2);
            try (var root = VectorSchemaRoot.of(id, title);
                 var w = new ArrowFileWriter(root, null, Channels.newChannel(bytes))) {
                w.start();
                w.writeBatch();
                w.end();
            }
        }
        TestServer s = TestServer.shared();
        Path index = s.index(bytes.toByteArray(), "-p", "format=arrow", "-p", "f={\"name\":\"title\"}");
        assertEquals(List.of(7L), ids(s, index, "title:apple"));
        // Indexing the same Arrow file with a json column description fails with status 500.
        assertEquals(500, s.call("jlucene_index", bytes.toByteArray(), "-p", "format=arrow", "-p",
                "f={\"name\":\"doc\",\"type\":\"json\"}").status());
    }

    @Test
    void unknownFormatCountsAsError() throws Exception {
        TestServer s = TestServer.shared();
        // optJSONObject covers a run where jlucene_index has no entry yet. The failing csv call
        // and one successful index add two requests, one completed and one error.
        JSONObject before = metrics(s, "functions").optJSONObject("jlucene_index", new JSONObject());
        TestServer.Reply r = s.call("jlucene_index", TestServer.rowdat(ROWS), "-p", "format=csv");
        assertEquals(500, r.status());
        assertTrue(r.text().contains("csv"), r.text());
        index(s, TestServer.rowdat(ROWS));
        JSONObject after = metrics(s, "functions").getJSONObject("jlucene_index");
        assertEquals(before.optLong("requests") + 2, after.getLong("requests"));
        assertEquals(before.optLong("completed") + 1, after.getLong("completed"));
        assertEquals(before.optLong("errors") + 1, after.getLong("errors"));
    }

    @Test
    void indexServiceBatchesFindSameIds() throws Exception {
        byte[] rows = TestServer.rowdat(ROWS);
        // b1 is the byte length of row 1 encoded alone and b2 of rows 1 and 2, used as batch
        // offsets; plain and batched indexes must return the same ids.
        int b1 = TestServer.rowdat(ROWS[0]).length, b2 = TestServer.rowdat(ROWS[0], ROWS[1]).length;
        Path plain = index(TestServer.shared(), rows);
        Path batched = index(service(), rows, "-p", "bo=" + b1, "-p", "bo=" + b2);
        for (String q : List.of("title:\"apple green\"", "doc$a.b:blue OR bs$t:gold OR title:red")) {
            assertEquals(ids(service(), plain, q), ids(service(), batched, q), q);
        }
    }

    @Test
    void batchOffsetsChecked() throws Exception {
        byte[] rows = TestServer.rowdat(ROWS);
        int b1 = TestServer.rowdat(ROWS[0]).length, b2 = TestServer.rowdat(ROWS[0], ROWS[1]).length;
        // Offsets 8 and the full data length are accepted; an offset past the end, offsets in
        // decreasing order, and 4 are each refused with text starting "Invalid".
        Path edges = index(service(), rows, "-p", "bo=8", "-p", "bo=" + rows.length);
        assertEquals(List.of(1L, 2L, 3L), ids(service(), edges, "title:apple"));
        for (String[] bo : new String[][]{{"bo=" + (rows.length + 1)}, {"bo=" + b2, "bo=" + b1}, {"bo=4"}}) {
            List<String> opts = new ArrayList<>(List.of(COLS));
            for (String b : bo) {
                opts.addAll(List.of("-p", b));
            }
            TestServer.Reply r = service().call("jlucene_index", rows, opts.toArray(String[]::new));
            assertEquals(500, r.status(), String.join(",", bo));
            assertTrue(r.text().startsWith("Invalid"), r.text());
        }
    }

    @Test
    void cachedSearcherIsReused() throws Exception {
        TestServer s = TestServer.shared();
        Path index = index(s, TestServer.rowdat(ROWS));
        JSONObject before = metrics(s, "indexSearcherCache");
        // Only the calls with the CACHE options count as cache requests: two requests, the second
        // a hit.
        assertEquals(List.of(1L), ids(s, index, "doc$a.b:blue", "--flags", "2"));
        assertEquals(List.of(1L), ids(s, index, "doc$a.b:blue", CACHE));
        assertEquals(List.of(1L), ids(s, index, "doc$a.b:blue", CACHE));
        JSONObject after = metrics(s, "indexSearcherCache");
        assertEquals(before.getLong("hitCount") + 1, after.getLong("hitCount"));
        assertEquals(before.getLong("requestCount") + 2, after.getLong("requestCount"));
    }

    /**
     * Matches files in java.io.tmpdir named jlucene-*.tmp of exactly the given size, so the cache
     * files of one index can be told apart.
     */
    static Set<Path> tempFiles(long size) throws Exception {
        try (var files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            Set<Path> set = new HashSet<>();
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = p.getFileName().toString();
                if (name.startsWith("jlucene-") && name.endsWith(".tmp") && Files.size(p) == size) {
                    set.add(p);
                }
            }
            return set;
        }
    }

    @Test
    void largeIndexCachedInTempFile() throws Exception {
        Path kept;
        // An in-memory cache limit of 0 forces temp files, and a cache duration of 1 is outlasted
        // by the 1.5-second sleep below.
        try (TestServer s = new TestServer(Map.of("S2_JLUCENE_MAX_INDEX_CACHE_IN_MEMORY", "0",
                "S2_JLUCENE_INDEX_CACHE_DURATION", "1"))) {
            Path index = index(s, TestServer.rowdat(ROWS));
            long size = Files.size(index);
            // Thirteen zero bytes are not a valid index; the cached search of them fails and must
            // not leave a 13-byte temp file.
            Path broken = Files.write(Files.createTempFile(s.dir, "broken", ".bin"), new byte[13]);
            Set<Path> none = tempFiles(13);
            assertEquals(500, s.call("jlucene_search", null, "-i", broken.toString(), "-p", "q=title:x", "--flags", "2",
                    "--db-id", "7436000000000001", "--file-id", "00000000000000000000000000000007").status());
            assertEquals(none, tempFiles(13), "failed copy's file left");
            Set<Path> before = tempFiles(size);
            // The first cached search must add exactly one temp file the size of the index, which
            // the metric reports.
            assertEquals(List.of(1L), ids(s, index, "bs$k.s:gold", CACHE));
            Set<Path> first = tempFiles(size);
            first.removeAll(before);
            assertEquals(1, first.size());
            assertEquals(size, metrics(s, "indexSearcherCache").getLong("indexFilesTempFileSize"));
            Thread.sleep(1500);
            // After expiry the next search deletes the old file and creates a new one.
            assertEquals(List.of(1L), ids(s, index, "bs$k.s:gold", CACHE));
            assertFalse(Files.exists(first.iterator().next()), "expired entry's file left");
            Set<Path> second = tempFiles(size);
            second.removeAll(before);
            assertEquals(1, second.size());
            kept = second.iterator().next();
        }
        // The kept file is dated before this JVM started; a newly started server must delete it as
        // stale.
        Files.setLastModifiedTime(kept, FileTime.fromMillis(ManagementFactory.getRuntimeMXBean().getStartTime() - 1000));
        new TestServer(Map.of()).close();
        assertFalse(Files.exists(kept), "stale file left at start");
    }
}
