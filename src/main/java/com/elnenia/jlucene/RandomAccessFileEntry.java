/*
 * Holds one file's name and byte range within an index file, and reads or writes it in that fixed
 * layout. It uses whatever byte order the given DataInput or DataOutput uses. The constructor
 * takes no length, so read fills it in through setLength.
 */
package com.elnenia.jlucene;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One file of an index file: int32 name length, UTF-8 name, int64 offset, int64 length.
 */
public class RandomAccessFileEntry {
    private final String name;
    private long offset;
    private long length;

    public RandomAccessFileEntry(String name, long offset) {
        this.name = name;
        this.offset = offset;
    }

    public static RandomAccessFileEntry read(DataInput in) throws IOException {
        int n = in.readInt();
        byte[] b = new byte[n];
        in.readFully(b);
        // Arguments are evaluated left to right, so the offset is read after the name bytes,
        // matching the layout.
        RandomAccessFileEntry e = new RandomAccessFileEntry(new String(b, StandardCharsets.UTF_8), in.readLong());
        e.setLength(in.readLong());
        return e;
    }

    /**
     * Returns the number of bytes written.
     */
    public int write(DataOutput out) throws IOException {
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
        out.writeLong(offset);
        out.writeLong(length);
        // For example, the name "_0.cfs" is 6 UTF-8 bytes, giving 4 + 6 + 8 + 8 = 26.
        return 4 + b.length + 8 + 8;
    }

    public String getName() {
        return name;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
