/*
 * Exposes an index file as a read-only Lucene Directory. The constructor parses the name-ordered
 * header at the start of the channel into entries, and each opened input reads only its own
 * entry's byte range. Every lookup goes through getEntry, which checks that the directory is open
 * and reports an unknown name as NoSuchFileException. Writing, deleting, renaming and syncing all
 * throw UnsupportedOperationException, and close only marks the directory closed.
 */
package com.elnenia.jlucene;

import com.google.common.io.LittleEndianDataInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.NoSuchFileException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.NoLockFactory;

/**
 * Read-only Lucene Directory over an index file (the layout InMemoryDirectory.write produces).
 * Every read is at an absolute position, so the channel's own position is never used or moved:
 * the channel may be shared. The channel belongs to the caller, and close() leaves it open.
 */
public class RandomAccessFileDirectory extends BaseDirectory {
    /**
     * Shared by every input opened here, including their clones and slices.
     */
    private final FileChannel channel;
    private final Map<String, RandomAccessFileEntry> entries;

    public RandomAccessFileDirectory(FileChannel channel) throws IOException {
        super(NoLockFactory.INSTANCE);
        this.channel = channel;
        // Buffered so the header's many small fields need few channel reads; the Guava wrapper
        // reads them little-endian.
        RandomAccessFileHeader header = new RandomAccessFileHeader(
                new LittleEndianDataInputStream(new BufferedInputStream(new HeaderStream(channel))));
        // Entry offsets are absolute channel positions, since openInput passes them unchanged as
        // the start of each ChannelIndexInput.
        entries = header.getEntries();
    }

    private RandomAccessFileEntry getEntry(String name) throws IOException {
        ensureOpen();
        RandomAccessFileEntry e = entries.get(name);
        if (e == null) {
            throw new NoSuchFileException(name);
        }
        return e;
    }

    @Override
    public String[] listAll() throws IOException {
        ensureOpen();
        // The header map is sorted by name.
        return entries.keySet().toArray(new String[0]);
    }

    @Override
    public long fileLength(String name) throws IOException {
        return getEntry(name).getLength();
    }

    @Override
    public IndexInput openInput(String name, IOContext context) throws IOException {
        RandomAccessFileEntry e = getEntry(name);
        // BufferedIndexInput.bufferSize picks the buffer size from the IOContext.
        return new ChannelIndexInput("RandomAccessFileDirectory(" + name + ")", channel,
                e.getOffset(), e.getLength(), BufferedIndexInput.bufferSize(context));
    }

    @Override
    public void close() {
        // The channel is not touched, so inputs already handed out keep reading through it.
        isOpen = false;
    }

    @Override
    public Set<String> getPendingDeletions() {
        return Collections.emptySet();
    }

    @Override
    public void deleteFile(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IndexOutput createOutput(String name, IOContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IndexOutput createTempOutput(String prefix, String suffix, IOContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sync(Collection<String> names) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void syncMetaData() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void rename(String source, String dest) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the channel from position 0 on, keeping its own position.
     */
    private static class HeaderStream extends InputStream {
        private final FileChannel channel;
        private long pos = 0;

        HeaderStream(FileChannel channel) {
            this.channel = channel;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Anything other than one byte read is reported as end of stream; the mask yields
            // 0..255, so a byte of 0xff is not mistaken for -1.
            return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            // A positional read returns -1 once pos is at or past the channel size, which callers
            // see as end of stream.
            int n = channel.read(ByteBuffer.wrap(b, off, len), pos);
            // Guards against adding -1, which would move pos backwards.
            if (n > 0) {
                pos += n;
            }
            return n;
        }
    }

    /**
     * One file: the range [start, start + length) of the channel. BufferedIndexInput's clone()
     * copies these final fields and gives the clone its own file pointer and buffer.
     */
    private static class ChannelIndexInput extends BufferedIndexInput {
        // Caps a single channel read, so the JDK's temporary direct buffer stays small.
        private static final int CHUNK_SIZE = 16384;

        private final FileChannel channel;
        private final long start;
        private final long length;

        ChannelIndexInput(String description, FileChannel channel, long start, long length, int bufferSize) {
            super(description, bufferSize);
            this.channel = channel;
            this.start = start;
            this.length = length;
        }

        @Override
        protected void readInternal(ByteBuffer b) throws IOException {
            // BufferedIndexInput sets the file pointer to where this read starts.
            long pos = getFilePointer();
            // Checked before reading, so a request past this file's range fails even when the
            // channel holds the next file's bytes there. For example, with length 100 and the
            // pointer at 90, asking for 16 bytes gives 16 > 10 and throws.
            if (b.remaining() > length - pos) {
                throw new EOFException("read past EOF: " + this);
            }
            // From here on pos is an absolute channel position.
            pos += start;
            int limit = b.limit();
            try {
                while (b.hasRemaining()) {
                    // For example, 40000 wanted bytes go in reads of at most 16384, 16384 and 7232
                    // bytes; any read may also return fewer.
                    b.limit(Math.min(limit, b.position() + CHUNK_SIZE));
                    int n = channel.read(b, pos);
                    // The channel ended before the range did, meaning the file is shorter than its
                    // header claims.
                    if (n < 0) {
                        throw new EOFException("read past EOF: " + this);
                    }
                    pos += n;
                    // Restored on every pass so hasRemaining sees the whole request and not just
                    // this chunk; the finally restores it again if a read throws.
                    b.limit(limit);
                }
            } finally {
                b.limit(limit);
            }
        }

        @Override
        protected void seekInternal(long pos) throws IOException {
            // Only the bound is checked, because the next readInternal reads from the new file
            // pointer; seeking exactly to length is allowed as the end of the file.
            if (pos > length) {
                throw new EOFException("seek past EOF: " + this);
            }
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public IndexInput slice(String description, long offset, long length) throws IOException {
            // Written as this.length - offset so offset + length cannot overflow; an offset past
            // the end makes the right side negative, so that case fails too.
            if (offset < 0 || length < 0 || length > this.length - offset) {
                throw new IllegalArgumentException("slice() " + description + " out of bounds: " + this);
            }
            // The slice's start is absolute, so slices of slices add up their offsets.
            return new ChannelIndexInput(getFullSliceDescription(description), channel,
                    start + offset, length, getBufferSize());
        }

        /**
         * Clones and slices share the channel, so closing one input must not close it.
         */
        @Override
        public void close() {
        }
    }
}
