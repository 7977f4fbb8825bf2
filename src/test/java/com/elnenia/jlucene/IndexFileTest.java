/*
 * Tests the byte format of a serialized Lucene index and the two Directory implementations that
 * read it. index() sends a small little-endian table to testCreateIndex: column count, column
 * names, row count, then values written with Rowdat's null-indicator strings. It returns index
 * bytes whose first long equals their own length, and the search tests send those bytes back to
 * testSearch. layoutRoundTrip writes files through InMemoryDirectory, stores them in a temp file
 * and reads them back through RandomAccessFileDirectory and InMemoryDirectory, checking listing,
 * lengths, contents, slices and clones.
 */
package com.elnenia.jlucene;

import static org.junit.jupiter.api.Assertions.*;

import com.elnenia.jlucene.TestServer.Reply;
import com.elnenia.mcs.Rowdat;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.junit.jupiter.api.Test;

class IndexFileTest {
    private static byte[] index() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(bytes);
        // Two columns and three rows; the six values are in row order, giving (apple, x),
        // (avocado, y) and (banana, z).
        out.writeInt(2);
        Rowdat.writeStringWithNullIndicator(out, "title");
        Rowdat.writeStringWithNullIndicator(out, "tag");
        out.writeLong(3);
        for (String v : new String[]{"apple", "x", "avocado", "y", "banana", "z"}) {
            Rowdat.writeStringWithNullIndicator(out, v);
        }
        Reply reply = TestServer.shared().call("testCreateIndex", bytes.toByteArray());
        assertEquals(200, reply.status(), reply.text());
        return reply.body();
    }

    private static Reply search(byte[] index, String... params) throws Exception {
        return TestServer.shared().call("testSearch", index, params);
    }

    @Test
    void createIndex() throws Exception {
        byte[] index = index();
        assertEquals(index.length, new LittleEndianDataInputStream(new ByteArrayInputStream(index)).readLong());
        try (DirectoryReader reader = DirectoryReader.open(new InMemoryDirectory(new ByteArrayInputStream(index)))) {
            assertEquals(3, reader.numDocs());
            // Document 1 is the second row, whose tag is y.
            assertEquals("y", reader.storedFields().document(1).get("tag"));
        }
    }

    @Test
    void searchMatchesAndTop() throws Exception {
        byte[] index = index();
        // The query matches the titles apple and avocado but not banana; the reply data is a hit
        // count followed by the matching titles, and top=1 cuts the count to 1.
        LittleEndianDataInputStream in = search(index, "-p", "q=title=a.*").data();
        assertEquals(2, in.readLong());
        assertEquals("apple", Rowdat.readStringWithNullIndicator(in));
        assertEquals("avocado", Rowdat.readStringWithNullIndicator(in));
        assertEquals(1, search(index, "-p", "q=title=a.*", "-p", "top=1").data().readLong());
    }

    @Test
    void searchQueryErrors() throws Exception {
        byte[] index = index();
        Reply missing = search(index);
        assertEquals(500, missing.status());
        assertEquals("query parameter is required", missing.text());
        // A query without an '=' is malformed rather than missing.
        Reply malformed = search(index, "-p", "q=title");
        assertEquals(500, malformed.status());
        assertEquals("query parameter is invalid", malformed.text());
    }

    @Test
    void layoutRoundTrip() throws Exception {
        // A fixed seed makes contents repeatable; the sizes give a large, an empty and a small
        // file, and the names are out of order so check can see listAll return them sorted.
        Random random = new Random(7);
        byte[][] bodies = {new byte[40_000], new byte[0], new byte[3000]};
        String[] names = {"b.big", "a.empty", "c.small"};
        InMemoryDirectory dir = new InMemoryDirectory();
        for (int i = 0; i < names.length; i++) {
            random.nextBytes(bodies[i]);
            try (IndexOutput out = dir.createOutput(names[i], IOContext.DEFAULT)) {
                out.writeBytes(bodies[i], bodies[i].length);
            }
        }
        Path file = Files.createTempFile("index", ".bin");
        dir.write(Files.newOutputStream(file));
        try (FileChannel channel = FileChannel.open(file)) {
            // The channel starts at position 5; the final assert checks that reading through the
            // directory left it at 5.
            channel.position(5);
            Directory direct = new RandomAccessFileDirectory(channel);
            check(direct, names, bodies);
            IndexInput small = direct.openInput("c.small", IOContext.DEFAULT);
            // c.small has 3000 bytes, so seeking to 4000 is past its end.
            assertThrows(EOFException.class, () -> small.seek(4000));
            check(new InMemoryDirectory(Files.newInputStream(file)), names, bodies);
            assertEquals(5, channel.position());
        }

        byte[] bytes = Files.readAllBytes(file);
        // Dropping the last byte must make loading fail with EOFException.
        Files.write(file, Arrays.copyOf(bytes, bytes.length - 1));
        assertThrows(EOFException.class, () -> new InMemoryDirectory(Files.newInputStream(file)));
        Files.delete(file);
    }

    private static void check(Directory dir, String[] names, byte[][] bodies) throws Exception {
        assertArrayEquals(new String[]{"a.empty", "b.big", "c.small"}, dir.listAll());
        for (int i = 0; i < names.length; i++) {
            byte[] body = bodies[i];
            try (IndexInput in = dir.openInput(names[i], IOContext.DEFAULT)) {
                assertEquals(body.length, dir.fileLength(names[i]));
                byte[] all = new byte[body.length];
                in.readBytes(all, 0, all.length);
                assertArrayEquals(body, all);
                // An empty file is skipped because its slice length, 0 - 1500, would be negative.
                if (body.length == 0) {
                    continue;
                }
                // For the 3000-byte file the slice covers bytes 1000 to 2499: seek(300) reads
                // body[1300], the inner slice at 200 reads body[1200], and the clone at 0 reads
                // body[1000]. The clone's seek leaves the slice's own position alone, so it next
                // reads body[1301], and slicing never moves the parent input, which stays at the
                // file length.
                IndexInput slice = in.slice("s", 1000, body.length - 1500);
                slice.seek(300);
                assertEquals(body[1300], slice.readByte());
                IndexInput inner = slice.slice("t", 200, 400);
                assertEquals(body[1200], inner.readByte());
                IndexInput clone = slice.clone();
                clone.seek(0);
                assertEquals(body[1000], clone.readByte());
                assertEquals(body[1301], slice.readByte());
                assertEquals(body.length, in.getFilePointer());
            }
        }
    }
}
