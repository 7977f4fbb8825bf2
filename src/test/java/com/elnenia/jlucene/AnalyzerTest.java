/*
 * Tests how FTS index options, given as a JSON "fio" parameter, and column descriptions, given as
 * "f" parameters, become Lucene analyzers, and how bad options are refused. verify sends the
 * parameters to jlucene_analyzer_verify on the shared TestServer and checks the reply. build
 * parses the same parameters locally through Util.splitQuery and URIOptions.populateOptions into
 * an AnalyzerVerify and builds the analyzer directly, so that tokens can inspect its output and
 * refused can check the IOException message. fieldValidation checks that field names in queries
 * must match a declared column, both through jlucene_search and through ParserUtil.validateFields.
 */
package com.elnenia.jlucene;

import static org.junit.jupiter.api.Assertions.*;

import com.elnenia.jlucene.handlers.AnalyzerVerify;
import com.elnenia.jlucene.parsers.ParserUtil;
import com.elnenia.mcs.URIOptions;
import com.elnenia.mcs.Util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.junit.jupiter.api.Test;

class AnalyzerTest {
    /**
     * A column description with only a name; DOC adds type json, which is what lets "doc$..."
     * names be accepted in mappings and queries, as mappings and fieldValidation show.
     */
    static final String TITLE = "{\"name\":\"title\"}";
    static final String DOC = "{\"name\":\"doc\",\"type\":\"json\"}";
    /**
     * A custom analyzer with the korean tokenizer, the html_strip char filter and lower_case
     * followed by a case-insensitive stop filter for "a" and "the"; analyzerChoice shows
     * "<b>The</b> Running A 가곡역" becoming running, 가곡, 역.
     */
    static final String CUSTOM = "{\"analyzer\":{\"custom\":{\"tokenizer\":\"korean\",\"token_filters\":[\"lower_case\","
            + "{\"stop\":{\"words\":[\"a\",\"the\"],\"ignoreCase\":\"true\"}}],\"char_filters\":[\"html_strip\"]}}}";

    /**
     * The tokenizer and filters are spliced in as raw JSON, so callers pass quoted names such as
     * "\"standard\"" or JSON objects; an empty filters string gives an empty array.
     */
    static String custom(String tokenizer, String filters) {
        return "{\"analyzer\":{\"custom\":{\"tokenizer\":" + tokenizer + ",\"token_filters\":[" + filters + "]}}}";
    }

    /**
     * Each value is sent as a "-p name=value" pair; with a null fio no options are sent at all, so
     * only the server's defaults are verified.
     */
    static TestServer.Reply verify(String fio, String... f) throws Exception {
        List<String> args = new ArrayList<>();
        if (fio != null) {
            args.addAll(List.of("-p", "fio=" + fio));
        }
        for (String c : f) {
            args.addAll(List.of("-p", "f=" + c));
        }
        return TestServer.shared().call("jlucene_analyzer_verify", null, args.toArray(new String[0]));
    }

    static Analyzer build(String fio, String... f) throws Exception {
        // Values are URL-encoded into a query string and decoded again by splitQuery, so JSON
        // quotes, braces and '&' reach the options exactly as typed; the "x" path only makes the
        // text a valid URI.
        StringBuilder uri = new StringBuilder("x?fio=" + URLEncoder.encode(fio, StandardCharsets.UTF_8));
        for (String c : f) {
            uri.append("&f=").append(URLEncoder.encode(c, StandardCharsets.UTF_8));
        }
        AnalyzerVerify options = new AnalyzerVerify();
        URIOptions.populateOptions(options, Util.splitQuery(URI.create(uri.toString())));
        // The parsed column list is passed in because mappings are checked against and resolved by
        // column names.
        return options.getFtsIndexOptions().buildAnalyzer(options.getFields());
    }

    static List<String> tokens(Analyzer analyzer, String field, String text) throws IOException {
        List<String> out = new ArrayList<>();
        // Lucene's TokenStream contract: reset before the first incrementToken and end after the
        // last, with close from try-with-resources; leaving out reset makes Lucene throw.
        try (TokenStream ts = analyzer.tokenStream(field, text)) {
            CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
            ts.reset();
            while (ts.incrementToken()) {
                out.add(term.toString());
            }
            ts.end();
        }
        return out;
    }

    /**
     * Analyzes text as the title field of an analyzer built with no column descriptions.
     */
    static List<String> tokens(String fio, String text) throws Exception {
        return tokens(build(fio), "title", text);
    }

    static void refused(String fragment, String fio, String... f) {
        // Only a fragment of the message is checked, so the surrounding wording may change.
        Exception e = assertThrows(IOException.class, () -> build(fio, f));
        assertTrue(e.getMessage().contains(fragment), e.getMessage());
    }

    @Test
    void verifyAccepts() throws Exception {
        // Each row is fio followed by any f values, split off with copyOfRange; {null} sends no
        // options. Acceptance is status 200 with the one-byte body 1.
        String[][] cases = {{null}, {"{\"analyzer\":\"english\"}"}};
        for (String[] c : cases) {
            TestServer.Reply reply = verify(c[0], Arrays.copyOfRange(c, 1, c.length));
            assertEquals(200, reply.status(), c[0] + ": " + reply.text());
            assertArrayEquals(new byte[]{1}, reply.body(), c[0]);
        }
    }

    @Test
    void verifyRefuses() throws Exception {
        // Rows are expected message fragment, fio, then f values. The 'body' case fails because
        // the mapping names a column missing from the given fields; the last case is cut-off JSON.
        String[][] cases = {
                {"Tokenizer is required", "{\"analyzer\":{\"custom\":{\"token_filters\":[\"lower_case\"]}}}"},
                {"'klingon'", "{\"analyzer\":{\"klingon\":{}}}"},
                {"'korean' analyzer does not support custom stop words",
                        "{\"analyzer\":{\"korean\":{\"stopset\":[\"a\"]}}}"},
                {"configuration: ['{\"elision\"", custom("\"standard\"", "{\"elision\":{\"articles\":\"x\"}}")},
                {"configuration: ['{\"snowball_porter\"",
                        custom("\"standard\"", "{\"snowball_porter\":{\"protected\":\"x\"}}")},
                {"'body'", "{\"mappings\":{\"body\":{\"analyzer\":\"english\"}}}", TITLE},
                {"bogus", custom("\"standard\"", "{\"stop\":{\"bogus\":\"1\"}}")},
                {"Error parsing FTS INDEX OPTIONS", "{\"analyzer\":"}};
        for (String[] c : cases) {
            TestServer.Reply reply = verify(c[1], Arrays.copyOfRange(c, 2, c.length));
            assertEquals(500, reply.status(), c[1]);
            assertTrue(reply.text().contains(c[0]), c[1] + ": " + reply.text());
        }
    }

    @Test
    void analyzerChoice() throws Exception {
        // Default options lowercase and keep "the"; english drops stop words and stems; an empty
        // english stopset keeps "the"; a standard stopset of "THE" still removes "The", so stop
        // words match after lowercasing; korean splits 가곡역 into 가곡 and 역.
        String text = "The Running Dogs 가곡역";
        assertEquals(List.of("the", "running", "dogs", "가곡역"), tokens("{}", text));
        assertEquals(List.of("run", "dog", "가곡역"), tokens("{\"analyzer\":\"english\"}", text));
        assertEquals(List.of("the", "run", "dog", "가곡역"),
                tokens("{\"analyzer\":{\"english\":{\"stopset\":[]}}}", text));
        assertEquals(List.of("running", "dogs", "가곡역"),
                tokens("{\"analyzer\":{\"standard\":{\"stopset\":[\"THE\"]}}}", text));
        assertEquals(List.of("the", "running", "dogs", "가곡", "역"), tokens("{\"analyzer\":\"korean\"}", text));
        assertEquals(List.of("running", "가곡", "역"), tokens(CUSTOM, "<b>The</b> Running A 가곡역"));
        // Exactly one analyzer may be named; naming two reports the count, 2.
        refused("Invalid number (2) of analyzers", "{\"analyzer\":{\"english\":{},\"korean\":{}}}");
        refused("Invalid analyzer configuration", "{\"analyzer\":{\"english\":\"x\"}}");
        refused("Unknown option 'stops'", "{\"analyzer\":{\"english\":{\"stops\":[]}}}");
    }

    @Test
    void customComponents() throws Exception {
        // The korean tokenizer splits compounds by default; decompoundMode none keeps 가곡역 whole.
        assertEquals(List.of("가곡", "역"), tokens(custom("\"korean\"", ""), "가곡역"));
        assertEquals(List.of("가곡역"), tokens(custom("{\"korean\":{\"decompoundMode\":\"none\"}}", ""), "가곡역"));
        // default English stop set, case-sensitive, then lower case: filters run in their order
        assertEquals(List.of("the", "dogs"),
                tokens(custom("\"standard\"", "\"stop\",\"lower_case\""), "The the a dogs"));
        // The keyword tokenizer keeps the whole input as one token; a pattern_replace char filter
        // is spliced in before the closing braces, turning "x-y" into "x y" before tokenizing.
        assertEquals(List.of("x y"), tokens(custom("\"keyword\"", "").replace("]}}}",
                "],\"char_filters\":[{\"pattern_replace\":{\"pattern\":\"-\",\"replacement\":\" \"}}]}}}"), "x-y"));
        // With ignoreCase true, the stop word "THE" also removes "The".
        assertEquals(List.of("a"), tokens(custom("\"standard\"",
                "{\"stop\":{\"words\":[\"THE\"],\"ignoreCase\":\"true\"}}"), "The a"));
        // userDictionary is refused as an unknown parameter, so no file path reaches the korean
        // tokenizer.
        refused("Unknown parameters", custom("{\"korean\":{\"userDictionary\":\"/etc/passwd\"}}", ""));
        refused("'words' must be a JSON array", custom("\"standard\"", "{\"stop\":{\"words\":\"the\"}}"));
        refused("Invalid 'token_filters' configuration", custom("\"standard\"", "{\"nope\":{}}"));
        refused("Invalid 'tokenizer' configuration", custom("\"nope\"", ""));
    }

    @Test
    void blockedParams() throws Exception {
        // elision and snowball_porter work with no parameters or with a language; verifyRefuses
        // shows their articles and protected parameters refused.
        assertEquals(List.of("avion"), tokens(custom("\"standard\"", "\"elision\""), "l'avion"));
        assertEquals(List.of("avion"), tokens(custom("\"standard\"", "{\"elision\":{}}"), "l'avion"));
        assertEquals(List.of("run"), tokens(custom("\"standard\"",
                "{\"snowball_porter\":{\"language\":\"English\"}}"), "running"));
    }

    @Test
    void mappings() throws Exception {
        String english = "{\"analyzer\":\"english\"}";
        // The english mapping applies only to title; body falls back to the default analyzer and
        // keeps "the".
        Analyzer a = build("{\"mappings\":{\"title\":" + english + "}}", TITLE, "{\"name\":\"body\"}");
        assertEquals(List.of("dog"), tokens(a, "title", "the dogs"));
        assertEquals(List.of("the", "dogs"), tokens(a, "body", "the dogs"));
        // For the json column doc, the mapping key "doc$title" targets a path inside it, while
        // other paths get the top-level korean analyzer.
        a = build("{\"analyzer\":\"korean\",\"mappings\":{\"doc$title\":" + english + "}}", DOC);
        assertEquals(List.of("dog"), tokens(a, "doc$title", "the dogs"));
        assertEquals(List.of("the", "dogs"), tokens(a, "doc$body", "the dogs"));
        // A bson column accepts "$" paths as well; no exception is expected here.
        build("{\"mappings\":{\"doc$title\":" + english + "}}", "{\"name\":\"doc\",\"type\":\"bson\"}");
        // A column without a json or bson type cannot take a "$" path, and a mapping for an
        // undeclared column is refused.
        refused("Invalid column 'doc$title'", "{\"mappings\":{\"doc$title\":" + english + "}}", "{\"name\":\"doc\"}");
        refused("Invalid column 'doc'", "{\"mappings\":{\"doc\":" + english + "}}", "{\"name\":\"doc2\"}");
    }

    @Test
    void fieldValidation() throws Exception {
        // One row is indexed with title "x" and a doc holding a.b; the searches then check which
        // query fields are accepted.
        Path index = TestServer.shared().index(TestServer.rowdat(new Object[]{1L, "x", "{\"a\":{\"b\":\"x\"}}"}),
                "-p", "f=" + TITLE, "-p", "f=" + DOC);
        String[][] cases = {{"title:x", null}, {"doc$a.b:x", null}, {"other:x", "'other'"}, {"x", "'$'"}};
        for (String[] c : cases) {
            TestServer.Reply reply = TestServer.shared().call("jlucene_search", null, "-i", index.toString(),
                    "-p", "q=" + c[0], "-p", "f=" + TITLE, "-p", "f=" + DOC);
            // A null expected fragment means the search must succeed; otherwise a 500 whose text
            // names the field. A bare term is refused with '$' in the message.
            assertEquals(c[1] == null ? 200 : 500, reply.status(), c[0]);
            assertTrue(c[1] == null || reply.text().contains("Invalid field " + c[1]), reply.text());
        }

        List<ColumnInfo> columns = new ArrayList<>();
        // STRING, JSON and BSON columns are built directly, without the server, to call
        // validateFields.
        for (String[] c : new String[][]{{"title", "STRING"}, {"doc", "JSON"}, {"bin", "BSON"}}) {
            ColumnInfo ci = new ColumnInfo();
            ci.fieldName = c[0];
            ci.type = ColumnInfo.FieldType.valueOf(c[1]);
            columns.add(ci);
        }
        // json and bson columns accept "$" paths inside required, negated, range, wildcard,
        // phrase, boosted, fuzzy, regex and grouped clauses.
        QueryParser parser = new QueryParser(ParserUtil.DEFAULT_FIELD, build("{}"));
        for (String q : new String[]{"+title:x -doc$a:[a TO c] bin$k:x*", "title:\"x y\"^2 doc$a:x~ (bin$k:/x.*/)"}) {
            ParserUtil.validateFields(parser.parse(q), columns);
        }
        // Each row is a query and the field the error must name: a "$" path on the STRING column,
        // an unknown column, and unknown fields nested in a negated range or a group.
        String[][] bad = {{"title$x:y", "title$x"}, {"doc2$a:x", "doc2$a"}, {"title:x -bad:[a TO c]", "bad"},
                {"title:x (+bad:y*)", "bad"}};
        for (String[] c : bad) {
            Query q = parser.parse(c[0]);
            Exception e = assertThrows(IOException.class, () -> ParserUtil.validateFields(q, columns), c[0]);
            assertEquals("Invalid field '" + c[1] + "' in query", e.getMessage());
        }
    }
}
