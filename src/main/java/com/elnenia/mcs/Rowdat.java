package com.elnenia.mcs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Values in the row data layout. A value is an int8 null indicator (1 null, 0 value), then an
 * int64 byte length and the bytes. A value list is an int64 count and that many values. Byte
 * order is the stream's.
 */
public class Rowdat {
    private Rowdat() {
    }

    public static String readStringWithNullIndicator(DataInput in) throws IOException {
        byte[] bytes = readBytesWithNullIndicator(in);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeStringWithNullIndicator(DataOutput out, String value) throws IOException {
        if (value == null) {
            out.writeByte(1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeByte(0);
        out.writeLong(bytes.length);
        out.write(bytes);
    }

    public static List<String> readStrings(DataInput in) throws IOException {
        int count = readCount(in);
        List<String> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            values.add(readStringWithNullIndicator(in));
        }
        return values;
    }

    // Null values stay null; each buffer wraps exactly the value's bytes.
    public static List<ByteBuffer> readByteBuffers(DataInput in) throws IOException {
        int count = readCount(in);
        List<ByteBuffer> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            byte[] bytes = readBytesWithNullIndicator(in);
            values.add(bytes == null ? null : ByteBuffer.wrap(bytes));
        }
        return values;
    }

    private static byte[] readBytesWithNullIndicator(DataInput in) throws IOException {
        if (in.readByte() == 1) {
            return null;
        }
        long length = in.readLong();
        if (length < 0 || length > Integer.MAX_VALUE - 8) {
            throw new IOException("Invalid value length: " + length);
        }
        byte[] bytes = new byte[(int) length];
        in.readFully(bytes);
        return bytes;
    }

    private static int readCount(DataInput in) throws IOException {
        long count = in.readLong();
        if (count < 0 || count > Integer.MAX_VALUE - 8) {
            throw new IOException("Invalid value count: " + count);
        }
        return (int) count;
    }
}
