/*
 * Wraps a Lucene IndexSearcher with what a cache needs to track. It records whether the index
 * lives in memory or in a file, how many bytes it accounts for and the input channel it came from.
 * It can also hold a temp file and its open channel, which close releases.
 */
package com.elnenia.jlucene;

import com.elnenia.mcs.InputChannel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class CachedIndexSearcher extends IndexSearcher implements Closeable {
    public enum Type {
        IN_MEMORY,
        FILE,
    }

    Type type;
    long size = 0;
    FileChannel fileChannel;
    InputChannel inputChannel;
    File tempFile;

    public CachedIndexSearcher(IndexReader r) {
        super(r);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setInputChannel(InputChannel ic) { inputChannel = ic; }

    public InputChannel getInputChannel() { return inputChannel; }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public void setTempFile(File tempFile, FileChannel fileChannel) {
        this.tempFile = tempFile;
        this.fileChannel = fileChannel;
    }

    @Override
    public void close() throws IOException {
        // Closes the channel before deleting the file it reads from; when setTempFile was never
        // called both fields are null and close does nothing.
        if (fileChannel != null) {
            fileChannel.close();
        }
        if (tempFile != null) {
            tempFile.delete();
        }
    }

}
