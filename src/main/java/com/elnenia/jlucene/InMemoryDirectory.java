/*
 * Keeps a Lucene directory as a sorted map from file name to byte array, guarded by a read/write
 * lock, and can save the whole directory to a stream or load it back. createOutput reserves a name
 * with a null entry, and the returned output buffers bytes until close hands them back through
 * outputFileClosed, which stores the final array. openInput wraps the stored array without copying
 * it. write emits a RandomAccessFileHeader followed by every file's bytes in name order, and the
 * stream constructor reads that layout back.
 */
package com.elnenia.jlucene;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.CRC32;

import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SingleInstanceLockFactory;

 public class InMemoryDirectory extends BaseDirectory implements OutputFileCloseListener, Serializable {
    public InMemoryDirectory() {
        super(new SingleInstanceLockFactory());
    }

    /**
     * The field initializers below have already run through this(), so files and size are ready
     * here. Reads the header first, then each entry's bytes back to back in the order
     * header.getEntries() iterates, which must match the order write laid them out in. Each length
     * is cast to int, so an entry must be under 2^31 bytes.
     */
    public InMemoryDirectory(InputStream is) throws IOException {
        this();
        DataInput in = new LittleEndianDataInputStream(new BufferedInputStream(is));
        RandomAccessFileHeader header = new RandomAccessFileHeader(in);
        for (String key: header.getEntries().keySet()) {
            RandomAccessFileEntry e = header.getEntries().get(key);
            byte[] buf = new byte[(int) e.getLength()];
            in.readFully(buf);
            files.put(e.getName(), buf);
            size.getAndAdd(buf.length);
        }
    }

    /**
     * TreeMap keeps names sorted, which write relies on for its body order; a null value marks a
     * file created but not yet closed.
     */
    private Map<String,byte[]> files = new TreeMap<>();
    private final transient ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final transient ReentrantReadWriteLock.ReadLock r = rwLock.readLock();
    private final transient ReentrantReadWriteLock.WriteLock w = rwLock.writeLock();
    private AtomicInteger tempCounter = new AtomicInteger();
    private AtomicLong size = new AtomicLong(0);

    @Override
    public String[] listAll() throws IOException {
        r.lock();
        List<String> list;
        try {
            list = new ArrayList<>(files.keySet());
        } finally {
            r.unlock();
        }

        // The names were copied under the read lock, and sorting happens after it is released; a
        // name still being written, with a null value, is listed too.
        String[] all = list.toArray(new String[0]);
        Arrays.sort(all);
        return all;
    }

    @Override
    public void deleteFile(String name) throws IOException {
        w.lock();
        try {
            if (!files.containsKey(name)) {
                throw new NoSuchFileException(name);
            }
            files.remove(name);
        } finally {
            w.unlock();
        }
    }

    @Override
    public long fileLength(String name) throws IOException {
        r.lock();
        try {
            byte[] b = files.get(name);
            if (b == null) {
                throw new NoSuchFileException(name);
            }

            return b.length;
        } finally {
            r.unlock();
        }

    }

    @Override
    public IndexOutput createOutput(String name, IOContext ioContext) throws IOException {
        w.lock();
        try {
            if (files.containsKey(name)) {
                throw new FileAlreadyExistsException(name);
            }


            // Reserves the name under the write lock, so a second createOutput for it fails at
            // once while openInput and fileLength still treat it as missing.
            files.put(name, null);
            return new InMemoryIndexOutput(name, this);
        } finally {
            w.unlock();
        }
    }

    @Override
    public IndexOutput createTempOutput(String prefix, String suffix, IOContext ioContext) throws IOException {
        // getAndIncrement gives each call on this instance its own number, e.g. 0 then 1;
        // createOutput still throws if the generated name already exists.
        String name = getTempFileName(prefix, suffix, tempCounter.getAndIncrement());
        return createOutput(name, ioContext);
    }

    @Override
    public void sync(Collection<String> names) throws IOException {

    }

    @Override
    public void syncMetaData() throws IOException {

    }

    @Override
    public void rename(String source, String dest) throws IOException {
        // Renaming a name to itself returns before taking the lock, without checking that source
        // exists.
        if (source.equals(dest)) {
            return;
        }

        w.lock();
        try {
            // Checks dest before source, so when both fail FileAlreadyExistsException wins; the
            // array itself moves without copying.
            if (files.containsKey(dest)) {
                throw new FileAlreadyExistsException(dest);
            }

            if (!files.containsKey(source)) {
                throw new NoSuchFileException(source);
            }

            files.put(dest, files.get(source));
            files.remove(source);
        } finally {
            w.unlock();
        }
    }

    @Override
    public IndexInput openInput(String name, IOContext ioContext) throws IOException {
        r.lock();
        try {
            byte[] b = files.get(name);
            if (b == null) {
                throw new NoSuchFileException(name);
            }

            // The input wraps the stored array directly; outputFileClosed stores a new array
            // rather than writing into an old one.
            return new InMemoryIndexInput(name, b);
        } finally {
            r.unlock();
        }
    }

    @Override
    public void close() throws IOException {
    }

    public long size(){
        return size.get();
    }

    @Override
    public Set<String> getPendingDeletions() throws IOException {
        return new HashSet<>();
    }

    @Override
    public void outputFileClosed(String name, ByteArrayOutputStream stream) {
        w.lock();
        try {
            assert (files.containsKey(name));
            files.put(name, stream.toByteArray());
        } finally {
            w.unlock();
        }
    }

    private static class InMemoryIndexOutput extends IndexOutput {
        /**
         * Exposes ByteArrayOutputStream's protected buf and count so getChecksum reads the written
         * bytes without the copy toByteArray makes; only the first count bytes of buf are valid.
         */
        private class ByteStream extends ByteArrayOutputStream {
            byte[] getByteArray() {
                return buf;
            }

            int getCount() {
                return count;
            }
        }

        private final ByteStream buffer;
        private final OutputFileCloseListener closeListener;

        public InMemoryIndexOutput(String name, OutputFileCloseListener closeListener) {
            super("S2 Index", name);
            buffer = new ByteStream();
            this.closeListener = closeListener;
        }

        @Override
        public void close() throws IOException {
            closeListener.outputFileClosed(getName(), buffer);
        }

        @Override
        public long getFilePointer() {
            return buffer.size();
        }

        @Override
        public long getChecksum() throws IOException {
            // Computed from scratch over all bytes written so far on each call.
            CRC32 crc = new CRC32();
            crc.update(buffer.getByteArray(), 0, buffer.getCount());
            return crc.getValue();
        }

        @Override
        public void writeByte(byte b) throws IOException {
            buffer.write(b);
        }

        @Override
        public void writeBytes(byte[] b, int offset, int length) throws IOException {
            buffer.write(b, offset, length);
        }

        private final byte[] intBuffer = new byte[4];
        @Override
        public void writeInt(int i) throws IOException {
            // Writes the low byte first: 0x01020304 becomes 04 03 02 01. The four-byte array is
            // reused by each call on this output.
            intBuffer[0] = (byte) i;
            intBuffer[1] = (byte) (i >> 8);
            intBuffer[2] = (byte) (i >> 16);
            intBuffer[3] = (byte) (i >> 24);
            writeBytes(intBuffer, 0, 4);
        }

        private final byte[] longBuffer = new byte[8];
        @Override
        public void writeLong(long i) throws IOException {
            longBuffer[0] = (byte) i;
            longBuffer[1] = (byte) (i >> 8);
            longBuffer[2] = (byte) (i >> 16);
            longBuffer[3] = (byte) (i >> 24);
            longBuffer[4] = (byte) (i >> 32);
            longBuffer[5] = (byte) (i >> 40);
            longBuffer[6] = (byte) (i >> 48);
            longBuffer[7] = (byte) (i >> 56);
            writeBytes(longBuffer, 0, 8);
        }
    }

    private static class InMemoryIndexInput extends IndexInput {
        private final ByteBuffer buffer;

        /**
         * Wraps the array without copying; rewind sets the position to 0 so reading starts at the
         * first byte.
         */
        public InMemoryIndexInput(String name, byte[] b) {
            super(name);
            this.buffer = ByteBuffer.wrap(b);
            this.buffer.rewind();
        }

        @Override
        public void close() throws IOException {

        }

        @Override
        public InMemoryIndexInput clone() {
            // Its own buffer over the same bytes, so moving the clone leaves this input's position.
            InMemoryIndexInput clone = new InMemoryIndexInput(toString(), buffer.array());
            clone.buffer.position(buffer.position());
            return clone;
        }

        @Override
        public long getFilePointer() {
            return buffer.position();
        }

        @Override
        public void seek(long pos) throws IOException {
            this.buffer.position((int)pos);
        }

        @Override
        public long length() {
            return buffer.limit();
        }

        @Override
        public IndexInput slice(String name, long offset, long length) throws IOException {
            // Copies the requested range into a new array and restores this input's position, so
            // slicing does not move the reader; offset 100 and length 20 give a 20-byte input
            // holding old bytes 100 to 119, positioned at 0.
            int pos = this.buffer.position();
            this.buffer.position((int)offset);
            byte[] copy = new byte[(int)length];
            this.buffer.get(copy, 0, (int)length);
            this.buffer.position(pos);
            return new InMemoryIndexInput(name, copy);
        }

        @Override
        public byte readByte() throws IOException {
            return this.buffer.get();
        }

        @Override
        public void readBytes(byte[] dest, int offset, int length) throws IOException {
            this.buffer.get(dest, offset, length);
        }
    }

    /**
     * Computes offsets, writes the header, then copies bodies, all under one read lock so the map
     * cannot change in between; it closes os when done. Expects every file to be closed, since
     * each stored array's length is read.
     */
    public void write(OutputStream os) throws IOException {
        DataOutput out = new LittleEndianDataOutputStream(os);
        RandomAccessFileHeader header = new RandomAccessFileHeader();
        long length = header.getPreambleLength();
        Map<String, RandomAccessFileEntry> entries = new TreeMap<>();

        DataOutput nullOut = new DataOutputStream(OutputStream.nullOutputStream());

        // We need to precompute the full length of the file to verify that the header we write is correct
        // and the right length. This loop is very cheap to run and doesn't actually produce any data, it's
        // just looking to see how much data would be written.

        r.lock();
        try {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                // Offset 0 is provisional; the second loop sets the real one once the total header
                // size is known.
                RandomAccessFileEntry fe = new RandomAccessFileEntry(e.getKey(), 0);
                fe.setLength(e.getValue().length);
                length += fe.write(nullOut);
                assert (!entries.containsKey(fe.getName()));
                entries.put(fe.getName(), fe);
            }

            assert (files.size() == entries.size());

            // Now we need to loop over the entries we created above and set our offsets.
            for (String key : entries.keySet()) {
                // Example: with preamble length P, entry records totalling E bytes, and files a
                // (10 bytes) and b (5 bytes), a gets offset P+E, b gets P+E+10, and the header
                // length becomes P+E+15.
                RandomAccessFileEntry fe = entries.get(key);
                fe.setOffset(length);
                length += fe.getLength();
            }

            header.setLength(length);
            header.setEntries(entries);
            // Bodies must follow in the same key order their offsets were given in, which the loop
            // below keeps by iterating the same TreeMap.
            header.write(out);

            // Streams each array in 8 KiB chunks straight after the header with no padding,
            // matching the computed offsets.
            byte[] buf = new byte[8192];
            for (String key : entries.keySet()) {
                RandomAccessFileEntry fe = entries.get(key);
                InputStream in = new ByteArrayInputStream(files.get(fe.getName()));
                int n;
                while (-1 != (n = in.read(buf))) {
                    out.write(buf, 0, n);
                }
            }

        } finally {
            r.unlock();
        }

        os.flush();
        os.close();
    }
}
