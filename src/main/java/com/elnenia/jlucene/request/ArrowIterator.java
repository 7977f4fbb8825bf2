/*
 * Streams rows out of an Arrow IPC file that arrives as the HTTP request body and turns each row
 * into a Lucene Document. Vector 0 supplies a stored "_id" long, and each following vector
 * supplies a stored text field named after the matching column. Record batches are loaded one at a
 * time into the reader's single VectorSchemaRoot. hasNext moves a batch/row cursor forward, and
 * next reads the row under it. Callers must therefore call create first and then call hasNext
 * exactly once before each next. When the rows run out, hasNext closes the reader and allocator
 * and clears the reader.
 */
package com.elnenia.jlucene.request;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.options.IndexOptions;
import com.elnenia.mcs.HttpExchangeImpl;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowFileReader;
import org.apache.arrow.vector.ipc.message.ArrowBlock;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.TextField;

/*
 * Iterating Arrow files
 */
public class ArrowIterator implements DocumentIterator {
    /**
     * Entry i names vector i + 1, because vector 0 holds the row id.
     */
    String[] colNames;
    private ArrowFileReader reader;
    private BufferAllocator rootAllocator;
    private Iterator<ArrowBlock> blockIterator;
    private ArrowBlock currentBlock;
    private VectorSchemaRoot currentRoot;
    /**
     * -1 means no row of the current batch has been taken yet.
     */
    private int currentBlockRow = -1;

    @Override
    public DocumentIterator create(HttpExchange exchange, IndexOptions options, List<ColumnInfo> columnInfoList) throws IOException {
        // Checked before the reader and its allocator are opened.
        if (columnInfoList.stream()
                .anyMatch(field -> field.type != ColumnInfo.FieldType.STRING)) {
            throw new IOException("ArrowIterator does not support BSON/JSON columns");
        }

        FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);
        rootAllocator = new RootAllocator();
        reader = new ArrowFileReader(requestChannel, rootAllocator);
        // The record blocks come from the Arrow file footer and are loaded lazily by
        // checkNextBlock.
        blockIterator = reader.getRecordBlocks().iterator();
        colNames = new String[columnInfoList.size()];
        for (int i = 0; i < columnInfoList.size(); i++) {
            colNames[i] = columnInfoList.get(i).fieldName;
        }

        return this;
    }

    @Override
    public boolean hasNext() {
        // The reader is null both before create and after the data is exhausted, so later calls
        // keep returning false.
        if (reader == null) {
            return false;
        }

        boolean hasRow;
        try {
            // Every call advances the cursor by one row, so a second hasNext without a next in
            // between skips a row.
            hasRow = checkNextBlock();
            if (hasRow) {
                hasRow = checkNextRow();
            }
        } catch (IOException ex) {
            // Iterator methods cannot throw checked exceptions, so I/O failures are rethrown
            // unchecked.
            throw new RuntimeException(ex);
        }

        if (!hasRow) {
            try {
                // The file and its allocator are closed as soon as the rows run out.
                reader.close();
                rootAllocator.close();
            } catch (Exception ignore) {
            }
            reader = null;
        }
        return hasRow;
    }

    private boolean checkNextBlock() throws IOException {
        if (currentBlock == null) {
            if (!blockIterator.hasNext()) {
                return false;
            }
            currentBlock = blockIterator.next();
            // Loading a batch refills the same root object, so currentRoot is reassigned for
            // clarity but names the same vectors.
            reader.loadRecordBatch(currentBlock);
            currentRoot = reader.getVectorSchemaRoot();
            currentBlockRow = -1;
        }
        return true;
    }

    private boolean checkNextRow() throws IOException {
        // For example, in a three-row batch the rows 0, 1 and 2 are returned. At row 2, 2 + 1 ==
        // 3, so the next batch is loaded. A zero-row batch hits -1 + 1 == 0 at once, and the
        // recursion skips over runs of empty batches.
        if (currentBlockRow + 1 == currentRoot.getRowCount()) {
            currentBlock = null;
            currentBlockRow = -1;

            if (!checkNextBlock()) {
                return false;
            }
            return checkNextRow();
        }
        currentBlockRow++;
        return true;
    }

    @Override
    public Document next() {
        // Rejects calls made before any successful hasNext or after exhaustion.
        if (reader == null || currentBlock == null || currentBlockRow < 0) {
            throw new NoSuchElementException();
        }

        Document doc = new Document();
        // The cast requires vector 0 to yield a Long, which is a 64-bit integer column.
        long rowID = (Long) currentRoot.getVector(0).getObject(currentBlockRow);
        doc.add(new LongField("_id", rowID, Field.Store.YES));
        for (int i = 0; i < colNames.length; i++) {
            // Null cells add no field at all for that column.
            if (!currentRoot.getVector(i + 1).isNull(currentBlockRow)) {
                Object o = currentRoot.getVector(i + 1).getObject(currentBlockRow);
                String data;
                // Binary cells are decoded as UTF-8. Other values, such as Arrow text, use their
                // toString form.
                if (o instanceof byte[]) {
                    data = new String((byte[]) o, StandardCharsets.UTF_8);
                } else {
                    data = o.toString();
                }
                doc.add(new TextField(colNames[i], Objects.requireNonNull(data), Field.Store.YES));
            }
        }
        return doc;
    }
}
