package com.elnenia.jlucene;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Start of an index file: int64 total length, int32 entry count, then the entries in name order.
 */
public class RandomAccessFileHeader {
    private long length;
    private Map<String, RandomAccessFileEntry> entries = new TreeMap<>();

    public RandomAccessFileHeader() {
    }

    public RandomAccessFileHeader(DataInput in) throws IOException {
        length = in.readLong();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            RandomAccessFileEntry e = RandomAccessFileEntry.read(in);
            entries.put(e.getName(), e);
        }
    }

    /**
     * Bytes before the first entry: the total length and the entry count.
     */
    public long getPreambleLength() {
        return 8 + 4;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public Map<String, RandomAccessFileEntry> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, RandomAccessFileEntry> entries) {
        this.entries = new TreeMap<>(entries);
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(length);
        out.writeInt(entries.size());
        for (RandomAccessFileEntry e : entries.values()) {
            e.write(out);
        }
    }
}
