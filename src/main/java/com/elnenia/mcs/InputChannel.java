package com.elnenia.mcs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * An auxiliary (index) file with its cache id; the id is null when the caller sent none.
 */
public class InputChannel implements Closeable {
    private final FileChannel channel;
    private String id;

    public InputChannel(FileChannel channel, String id) {
        this.channel = channel;
        this.id = id;
    }

    public FileChannel getChannel() {
        return channel;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
