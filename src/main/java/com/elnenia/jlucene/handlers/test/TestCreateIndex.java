/*
 * Builds a Lucene index from a little-endian request body and returns the index files as the
 * response body. The body holds a field count, that many field names, a row count, then each row's
 * values in field-name order. Each row becomes one document of stored, unanalyzed string fields,
 * written into an in-memory directory that uses compound files.
 */
package com.elnenia.jlucene.handlers.test;

import com.google.common.io.LittleEndianDataInputStream;
import com.elnenia.jlucene.InMemoryDirectory;
import com.elnenia.mcs.Function;
import com.elnenia.mcs.HttpExchangeImpl;
import com.elnenia.mcs.Rowdat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.DataInput;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Objects;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;

@Function(name = "testCreateIndex", test = true)
public class TestCreateIndex implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);
        DataInput in = new LittleEndianDataInputStream(Channels.newInputStream(requestChannel));

        int numFields = in.readInt();
        String[] fields = new String[numFields];
        for (int i = 0; i < numFields; ++i) {
            fields[i] = Rowdat.readStringWithNullIndicator(in);
        }
        long rows = in.readLong();

        InMemoryDirectory dir = new InMemoryDirectory();
        IndexWriterConfig conf = new IndexWriterConfig();
        conf = conf.setUseCompoundFile(true);

        IndexWriter writer = new IndexWriter(dir, conf);
        try {
            for (long j = 0; j < rows; ++j) {
                Document doc = new Document();
                for (String field : fields) {
                    // Values are read row by row in field order, so 2 fields and 3 rows consume 6
                    // strings; a null value throws NullPointerException and the writer is still
                    // closed by the finally block.
                    doc.add(new StringField(field, Objects.requireNonNull(Rowdat.readStringWithNullIndicator(in)),
                            Field.Store.YES));
                }
                writer.addDocument(doc);
            }

            writer.commit();
        } finally {
            writer.close();
        }

        // Runs only after the writer is committed and closed, so the directory holds the finished
        // index.
        dir.write(exchange.getResponseBody());
    }
}
