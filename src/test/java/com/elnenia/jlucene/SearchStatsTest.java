/*
 * Exercises the server's search and statistics functions end to end. Three indexes are built once
 * through the shared test server: one from each row set and one from their union. Each test calls
 * a function through the host script and decodes the reply. Search replies become lists of
 * id-to-score maps. Stats replies are written to a temp file and parsed into RowdatStats through a
 * FileChannel. The tests check that stats summed over two indexes equal those of the union index,
 * and that search scores using those stats match the union's scores. They also cover the stats
 * cache, the round trip and merge of stats blobs, and thread-local stats on a searcher built
 * directly.
 */
package com.elnenia.jlucene;

import static org.junit.jupiter.api.Assertions.*;

import com.elnenia.jlucene.TestServer.Reply;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.logging.Logger;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.*;
import org.apache.lucene.index.*;
import org.apache.lucene.search.*;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.util.BytesRef;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SearchStatsTest {
    /**
     * Column definitions sent with -p both when building an index and on every call, so the second
     * and third row values land in title and price.
     */
    static final String F1 = "f={\"name\":\"title\"}", F2 = "f={\"name\":\"price\"}";
    /**
     * Each row is id, title, price. In A, hello occurs once in id 1 and twice in id 2, and the
     * price 1x is not a number.
     */
    static final Object[][] A = {{1L, "hello world", "15"}, {2L, "hello hello there", "100"}, {3L, "cello music", "1x"}};
    /**
     * Adding B, hello occurs once more in id 5, so over both sets title:hello has df 3 and 4
     * occurrences in all.
     */
    static final Object[][] B = {{4L, "world peace", "20"}, {5L, "hello", "7"}, {6L, "quiet", "x"}};
    /**
     * Index files for A, for B and for both; c is the reference that stats summed over a and b
     * must reproduce.
     */
    static Path a, b, c;

    @BeforeAll
    static void build() throws Exception {
        a = index(A);
        b = index(B);
        // The union index is built from A followed by B, so its counts equal those of a and b
        // taken together.
        List<Object[]> all = new ArrayList<>(List.of(A));
        all.addAll(List.of(B));
        c = index(all.toArray(new Object[0][]));
    }

    /**
     * Sends the rows to jlucene_index with the two column definitions and returns the temp file
     * that holds the built index.
     */
    static Path index(Object[][] rows) throws Exception {
        return TestServer.shared().index(TestServer.rowdat(rows), "-p", F1, "-p", F2);
    }

    /**
     * The column definitions always come first. Each Path becomes -i with its file, each string
     * holding '=' becomes a -p parameter, and any other string goes on as is, so a flag and its
     * value are two separate arguments.
     */
    static Reply call(String fn, byte[] body, Object... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("-p", F1, "-p", F2));
        for (Object o : args) {
            if (o instanceof Path p) {
                cmd.addAll(List.of("-i", p.toString()));
            } else {
                cmd.addAll(((String) o).contains("=") ? List.of("-p", (String) o) : List.of((String) o));
            }
        }
        return TestServer.shared().call(fn, body, cmd.toArray(new String[0]));
    }

    /**
     * Fails with the reply text unless the status is 200. A little-endian long gives the number of
     * hit sets; each set is a long count followed by that many (long id, double score) pairs.
     * LinkedHashMap keeps the reply's order, which searchOrderAndLimit checks.
     */
    static List<Map<Long, Double>> hits(Reply r) throws IOException {
        assertEquals(200, r.status(), r.text());
        var in = r.data();
        List<Map<Long, Double>> sets = new ArrayList<>();
        for (long n = in.readLong(); n > 0; n--) {
            Map<Long, Double> m = new LinkedHashMap<>();
            for (long k = in.readLong(); k > 0; k--) {
                m.put(in.readLong(), in.readDouble());
            }
            sets.add(m);
        }
        return sets;
    }

    /**
     * Puts the index first among the arguments, runs jlucene_search and requires exactly one hit
     * set in the reply.
     */
    static Map<Long, Double> search(Path idx, String... params) throws Exception {
        List<Object> args = new ArrayList<>(List.of(params));
        args.addFirst(idx);
        List<Map<Long, Double>> sets = hits(call("jlucene_search", null, args.toArray()));
        assertEquals(1, sets.size());
        return sets.getFirst();
    }

    /**
     * RowdatStats reads from a FileChannel, so the bytes are first written to a temp file in the
     * server's folder.
     */
    static RowdatStats stats(byte[] body) throws Exception {
        Path p = Files.createTempFile(TestServer.shared().dir, "stats", ".bin");
        Files.write(p, body);
        try (FileChannel ch = FileChannel.open(p)) {
            return new RowdatStats(ch);
        }
    }

    static RowdatStats stats(Reply r) throws Exception {
        assertEquals(200, r.status(), r.text());
        return stats(r.body());
    }

    /**
     * Two stats count as equal when both their per-field collection statistics and their per-term
     * statistics are equal.
     */
    static void assertStats(RowdatStats expected, RowdatStats actual) {
        assertEquals(expected.getCollectionStats(), actual.getCollectionStats());
        assertEquals(expected.getTermStats(), actual.getTermStats());
    }

    /**
     * Term lists for the stats calls. BQ2 names nothere, which no row contains, so that term's
     * entry is present but holds no statistics.
     */
    static final String BQ1 = "bq=title:hello", BQ2 = "bq=title:world title:nothere";

    @Test
    void searchOrderAndLimit() throws Exception {
        // Without pl the hits come back in id order; with pl=10 they come in descending score. Id
        // 2, holding hello twice, scores above id 1.
        Map<Long, Double> byId = search(a, "q=title:hello");
        assertEquals(List.of(1L, 2L), List.copyOf(byId.keySet()));
        Map<Long, Double> byScore = search(a, "q=title:hello", "pl=10");
        assertEquals(List.of(2L, 1L), List.copyOf(byScore.keySet()));
        assertTrue(byScore.get(2L) > byScore.get(1L) && byScore.get(1L) > 0);
        // Both calls return the same hits and scores; map equality ignores order.
        assertEquals(byScore, byId);
        // l caps the hit count: l=1 keeps the first in id order, and l=0 returns none.
        assertEquals(Set.of(1L), search(a, "q=title:hello", "l=1").keySet());
        assertEquals(Set.of(), search(a, "q=title:hello", "l=0").keySet());
    }

    @Test
    void fuzzyPrefix() throws Exception {
        // helo~ matches hello in ids 1 and 2 and cello in id 3. With a prefix length of 2, the
        // first two letters must be "he", which rules out cello.
        assertEquals(Set.of(1L, 2L, 3L), search(a, "q=title:helo~").keySet());
        assertEquals(Set.of(1L, 2L), search(a, "q=title:helo~", "so={\"fuzzy_prefix_length\":2}").keySet());
    }

    @Test
    void numericRange() throws Exception {
        // The plain range keeps only 15, since 100 lies above it and 1x is not a number. The
        // $-quoted bounds match all three rows.
        assertEquals(Set.of(1L), search(a, "q=price:[10 TO 20]").keySet());
        assertEquals(Set.of(1L, 2L, 3L), search(a, "q=price:[$10$ TO $20$]").keySet());
        assertEquals(Set.of(1L), search(a, "q=price:[* TO 20]").keySet());
        // A range on the text field: among the title words only cello sorts below d.
        assertEquals(Set.of(3L), search(a, "q=title:[* TO d]").keySet());
    }

    @Test
    void searchErrors() throws Exception {
        // With no q parameter the server answers 500 and names the missing query.
        Reply r = call("jlucene_search", null, a);
        assertEquals(500, r.status());
        assertTrue(r.text().contains("Missing query"), r.text());
        // An unbalanced parenthesis makes query parsing fail.
        r = call("jlucene_search", null, a, "q=title:(");
        assertEquals(500, r.status());
        assertTrue(r.text().contains("Cannot parse"), r.text());
    }

    @Test
    void statsSummed() throws Exception {
        // Stats over a and b in one call must equal the stats of the union index c.
        RowdatStats s = stats(call("jlucene_stats", null, a, b, BQ1, BQ2));
        assertStats(stats(call("jlucene_stats", null, c, BQ1, BQ2)), s);
        Map<Term, TermStatistics> t = s.getTermStats();
        // hello appears in docs 1, 2 and 5 (df 3), with 1 + 2 + 1 = 4 occurrences.
        assertEquals(new TermStatistics(new BytesRef("hello"), 3, 4), t.get(new Term("title", "hello")));
        // The missing term's key is present but maps to null.
        assertTrue(t.containsKey(new Term("title", "nothere")) && t.get(new Term("title", "nothere")) == null);
        // maxDoc counts all six documents across both indexes.
        assertEquals(6, s.getCollectionStats().get("title").maxDoc());
    }

    @Test
    void aggregateStats() throws Exception {
        // Two separate stats replies are concatenated into one body. jlucene_aggregate_stats must
        // merge them into the same result as a single stats call over both indexes.
        ByteArrayOutputStream blobs = new ByteArrayOutputStream();
        blobs.write(call("jlucene_stats", null, a, BQ1, BQ2).body());
        blobs.write(call("jlucene_stats", null, b, BQ1, BQ2).body());
        assertStats(stats(call("jlucene_stats", null, a, b, BQ1, BQ2)),
            stats(call("jlucene_aggregate_stats", blobs.toByteArray())));
    }

    @Test
    void searchWithStats() throws Exception {
        // Global stats for hello and world over a and b are sent as the body of a search on a
        // alone. The two bq terms give two hit sets.
        byte[] all = call("jlucene_stats", null, a, b, BQ1, "bq=title:world").body();
        List<Map<Long, Double>> sets = hits(call("jlucene_search_with_stats", all, a, BQ1, "bq=title:world", "po=0", "pl=1"));
        assertEquals(2, sets.size());
        Map<Long, Double> hello = search(c, "q=title:hello"), world = search(c, "q=title:world");
        // With the global stats, the top hello hit in a (id 2) and the top world hit (id 1) score
        // the same as in the union index, within 1e-6.
        assertEquals(Set.of(2L), sets.get(0).keySet());
        assertEquals(hello.get(2L), sets.get(0).get(2L), 1e-6);
        assertEquals(Set.of(1L), sets.get(1).keySet());
        assertEquals(world.get(1L), sets.get(1).get(1L), 1e-6);
        // A plain search on a scores id 2 differently, so the match above comes from the supplied
        // stats.
        assertNotEquals(hello.get(2L), search(a, "q=title:hello").get(2L), 1e-6);
    }

    @Test
    void statsRefusesOtherQueries() throws Exception {
        // A wildcard term is refused, since stats are only gathered for term and phrase queries.
        Reply r = call("jlucene_stats", null, a, "bq=title:hel*");
        assertEquals(500, r.status());
        assertTrue(r.text().contains("not a valid TermQuery or PhraseQuery"), r.text());
    }

    @Test
    void statsFromCache() throws Exception {
        // Copies under their own names, so emptying them below leaves a and b intact for the other
        // tests.
        Path a2 = Files.copy(a, a.resolveSibling("cached-a.bin")), b2 = Files.copy(b, b.resolveSibling("cached-b.bin"));
        // Random 32-hex-digit id. The db id is its first 16 digits; the two file ids are the id
        // itself and the id with its halves swapped, so each run uses fresh cache keys.
        String id = UUID.randomUUID().toString().replace("-", "");
        Object[] args = {a2, b2, BQ1, BQ2, "--flags", "6", "--db-id", id.substring(0, 16),
            "--file-id", id, "--file-id", id.substring(16) + id.substring(0, 16)};
        // The first call fills the cache; the request count is read only after it.
        RowdatStats first = stats(call("jlucene_stats", null, args));
        long requests = searcherCacheRequests();
        // With both files emptied, the second call must still return the same stats, and the
        // searcher cache's request count must not grow.
        Files.write(a2, new byte[0]);
        Files.write(b2, new byte[0]);
        assertStats(first, stats(call("jlucene_stats", null, args)));
        assertEquals(requests, searcherCacheRequests());
    }

    /**
     * Reads the searcher cache's request count from the JSON that jlucene_metrics returns.
     */
    static long searcherCacheRequests() throws Exception {
        Reply r = TestServer.shared().call("jlucene_metrics", null);
        return new JSONObject(r.text()).getJSONObject("indexSearcherCache").getLong("requestCount");
    }

    /**
     * Serializes stats with RowdatStats.write in little-endian order, giving bytes that the
     * FileChannel reader parses back.
     */
    static byte[] blob(Map<String, CollectionStatistics> cs, Map<Term, TermStatistics> ts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new RowdatStats(cs, ts).write(new LittleEndianDataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Builds a HashMap from alternating keys and values; unlike Map.of, it accepts the null values
     * these tests need.
     */
    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> map(Object... kv) {
        Map<K, V> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((K) kv[i], (V) kv[i + 1]);
        }
        return m;
    }

    static Term t(String text) {
        return new Term("title", text);
    }

    static TermStatistics ts(String text, long df, long ttf) {
        return new TermStatistics(new BytesRef(text), df, ttf);
    }

    @Test
    void rowdatStatsRoundTripAndMerge() throws Exception {
        // First blob: title stats for 4 docs, a null entry for body, term a with df 2 and ttf 3,
        // and term b present with null.
        Map<String, CollectionStatistics> c1 = map("title", new CollectionStatistics("title", 4, 4, 12, 10), "body", null);
        Map<Term, TermStatistics> t1 = map(t("a"), ts("a", 2, 3), t("b"), null);
        byte[] one = blob(c1, t1);
        // Second blob: 2 more title docs, a and b both null, and a new term c.
        byte[] two = blob(map("title", new CollectionStatistics("title", 2, 2, 6, 5), "body", null),
            map(t("a"), null, t("b"), null, t("c"), ts("c", 1, 2)));
        Path p = Files.createTempFile(TestServer.shared().dir, "blobs", ".bin");
        Files.write(p, one);
        // Both blobs go into one file, back to back.
        Files.write(p, two, java.nio.file.StandardOpenOption.APPEND);
        try (FileChannel ch = FileChannel.open(p)) {
            // The plain constructor yields only the first blob's stats.
            assertStats(new RowdatStats(c1, t1), new RowdatStats(ch));
            // Rewinds so the aggregate reader sees both blobs.
            ch.position(0);
            RowdatStats m = RowdatStats.getStatsForAggregate(ch, Logger.getAnonymousLogger());
            // Collection stats add field by field (4+2, 4+2, 12+6, 10+5). Each term keeps the
            // stats of the blob that has them, so a keeps 2 and 3, c keeps 1 and 2, and b stays
            // null.
            assertStats(new RowdatStats(map("title", new CollectionStatistics("title", 6, 6, 18, 15), "body", null),
                map(t("a"), ts("a", 2, 3), t("b"), null, t("c"), ts("c", 1, 2))), m);
        }
    }

    /**
     * In-memory index of three docs added out of id order. The term a occurs once in ids 3 and 1
     * and twice in id 2.
     */
    static S2Searcher searcher() throws IOException {
        ByteBuffersDirectory dir = new ByteBuffersDirectory();
        try (IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()))) {
            for (Object[] d : new Object[][]{{3L, "a b"}, {1L, "a b"}, {2L, "a a"}}) {
                Document doc = new Document();
                doc.add(new LongField("_id", (Long) d[0], Field.Store.YES));
                doc.add(new TextField("title", (String) d[1], Field.Store.NO));
                w.addDocument(doc);
            }
        }
        // The writer is closed first, which commits the documents so the reader sees them.
        return new S2Searcher(DirectoryReader.open(dir));
    }

    @Test
    void threadLocalStats() throws Exception {
        S2Searcher s = searcher();
        CollectionStatistics own = s.collectionStatistics("title");
        Query q = new TermQuery(t("a"));
        SearchContext ctx = new SearchContext(SearchContext.SortType.SCORE, 10);
        // Top score computed from the index's own statistics.
        float plain = s.search(q, ctx).scoreDocs[0].score;
        CollectionStatistics cs = new CollectionStatistics("title", 100, 100, 300, 300);
        // Thread-local overrides: collection stats for title, term a with df 5 and ttf 6, and b
        // mapped to null.
        S2SearcherThreadLocal.set(map("title", cs), map(t("a"), ts("a", 5, 6), t("b"), null));
        try {
            assertEquals(cs, s.collectionStatistics("title"));
            // The overridden term comes back exactly as set, regardless of the 3 and 4 passed in.
            assertEquals(ts("a", 5, 6), s.termStatistics(t("a"), 3, 4));
            // For b, mapped to null, the result is built from the df and ttf passed in, here 2 and
            // 2.
            assertEquals(ts("b", 2, 2), s.termStatistics(t("b"), 2, 2));
            assertNotEquals(plain, s.search(q, ctx).scoreDocs[0].score);
            // A null collection entry falls back to the index's own statistics.
            S2SearcherThreadLocal.set(map("title", null), Map.of());
            assertEquals(own, s.collectionStatistics("title"));
        } finally {
            // Clearing the thread-local restores plain statistics, so the score returns to the
            // plain value.
            S2SearcherThreadLocal.remove();
        }
        assertEquals(plain, s.search(q, ctx).scoreDocs[0].score);
    }
}
