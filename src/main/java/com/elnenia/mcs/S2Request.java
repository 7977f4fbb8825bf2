/*
 * Holds a request's header values (version, flags, function name, lengths, descriptor counts) and
 * the channels built from file descriptors passed to the process. Callers set the counts, call
 * `initialize` to create the descriptor tracker, feed each received batch to `processNewFDs` while
 * `expectingMoreMessages`, then call `initFileDescriptors`. That call maps descriptor 0 to the
 * request file, 1 to a buffered counting response stream, and the rest to auxiliary inputs;
 * `setIOFileChannels` supplies channels directly instead. `close` releases received descriptors,
 * all channels and every duplicate request channel.
 */
package com.elnenia.mcs;

import com.google.common.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class S2Request implements Closeable {
    private long version;
    private long fileDescriptorCount;
    private long payloadLength;
    private long fdMessageCount;
    private long flags;
    private String functionName;
    private long length;
    private InputChannel[] auxFileChannels;
    private FileChannel requestIn;
    private CountingOutputStream responseOut;

    public enum Flags {
        FILE_ID_INCLUDED(0x01);

        public final long value;

        Flags(long value) {
            this.value = value;
        }

        /**
         * All bits of the flag's value must be set in `flags`.
         */
        private static boolean isFlagActive(long flags, Flags flag) {
            return (flags & flag.value) == flag.value;
        }
    }

    /**
     * Collects descriptors that may arrive spread across several messages into one fixed-size
     * array, filled in arrival order.
     */
    public static class FDReaderState {
        int totalFDCount;
        int fdCursor = 0;
        int[] fdHandles;
        long totalFDMessages;
        long totalFDMessagesReceived = 0;

        FDReaderState(long fileDescriptorCount, long fdMessageCount) throws IOException {
            this.totalFDMessages = fdMessageCount;

            // When any message is expected there must be at least two descriptors (request and
            // response), and the count must fit an int-sized array.
            if ((totalFDMessages > 0 && fileDescriptorCount < 2)
                    || fileDescriptorCount > Integer.MAX_VALUE) {
                throw new IOException("Internal error: Invalid FD count [%d]".formatted(fileDescriptorCount));
            }

            totalFDCount = (int) fileDescriptorCount;
            assert totalFDCount >= 0;
            this.fdHandles = new int[totalFDCount];
        }

        /**
         * On either overflow, the descriptors of the rejected batch are closed before throwing,
         * since they are never stored; earlier ones stay in `fdHandles` for `cleanup`. For
         * example, with 3 slots, cursor 2 and a batch of 2, 3 < 4 throws.
         */
        public void processNewFDs(int[] buffer, int length) throws IOException {
            if (totalFDMessages <= totalFDMessagesReceived) {
                for (int i = 0; i < length; ++i) {
                    JNI.close(buffer[i]);
                }
                throw new IOException("More than %d FD messages received".formatted(totalFDMessages));
            }
            // The message is counted before the capacity check, so a rejected batch still uses up
            // one expected message.
            ++totalFDMessagesReceived;
            if (fdHandles.length < fdCursor + length) {
                for (int i = 0; i < length; ++i) {
                    JNI.close(buffer[i]);
                }
                throw new IOException("More than %d FDs received".formatted(totalFDCount));
            }

            for (int i = 0; i < length; ++i, ++fdCursor) {
                fdHandles[fdCursor] = buffer[i];
            }
        }

        void validate() throws IOException {
            // Fails only once every expected message has arrived yet slots remain unfilled;
            // earlier calls pass.
            if (totalFDMessages == totalFDMessagesReceived && !isReadComplete()) {
                throw new IOException("Inconsistent in receiving file descriptors");
            }
        }


        public boolean expectingMoreMessages() {
            return totalFDMessagesReceived < totalFDMessages;
        }

        boolean isReadComplete() {
            // With no expected messages the read counts as complete whatever the array holds.
            return totalFDMessages == 0 || (fdHandles != null && fdCursor == fdHandles.length);
        }

        /**
         * Closes only the slots filled so far.
         */
        void cleanup() {
            for (int i = 0; i < fdCursor; ++i) {
                JNI.close(fdHandles[i]);
            }
        }
    }

    /**
     * Every channel from `getDuplicateRequest` is kept here so `close` can release it.
     */
    private final ArrayList<FileChannel> duplicateRequestChannels = new ArrayList<>();
    FDReaderState fdReaderState;

    public void initialize() throws IOException {
        fdReaderState = new FDReaderState(fileDescriptorCount, fdMessageCount);
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    public long getFlags() {
        return flags;
    }

    public void setFileDescriptorCount(long count) {
        fileDescriptorCount = count;
    }

    public long getFileDescriptorCount() {
        return fileDescriptorCount;
    }

    public void setFdMessageCount(long count) {
        fdMessageCount = count;
    }

    public long getFdMessageCount() {
        return fdMessageCount;
    }

    public void setPayloadLength(long payloadLength) {
        this.payloadLength = payloadLength;
    }

    /**
     * Sizes the trailer as 8 bytes of database id, 8 bytes of id count, and 16 bytes per auxiliary
     * file; 3 auxiliary files give 64. It is zero unless the flag is set and auxiliary channels
     * exist.
     */
    public long getCacheInfoPayloadSize() {
        long cacheInfoSize = 0;
        if (Flags.isFlagActive(flags, Flags.FILE_ID_INCLUDED) && auxFileChannels != null && auxFileChannels.length > 0) {
            cacheInfoSize += 8; // database id
            cacheInfoSize += 8; // size of the file ids
            cacheInfoSize += 16 * auxFileChannels.length;
        }
        return cacheInfoSize;
    }



    public long getFunctionLength() {
        // Depends on `auxFileChannels`, so it is only meaningful after `initFileDescriptors` or
        // `setIOFileChannels`.
        return payloadLength - getCacheInfoPayloadSize();
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    /**
     * This method must be called ONLY after all file descriptor messages have been received.
     * Hence it can throw an IOException for inconsistency in the FDs.
     */
    public void initFileDescriptors() throws IOException {
        fdReaderState.validate();
        // With no descriptor messages, no channels are set up here.
        if (fdMessageCount == 0) return;

        assert fdReaderState.isReadComplete();
        final int[] fds = fdReaderState.fdHandles;
        assert fds.length >= 2;
        // The first two descriptors are request and response, so the auxiliary array holds the
        // rest.
        auxFileChannels = new InputChannel[fds.length - 2];
        requestIn = Util.getRequestFile(fds[0]);
        FileChannel response = Util.getResponseFile(fds[1]);
        responseOut = new CountingOutputStream(new BufferedOutputStream(Channels.newOutputStream(response)));
        for (int i = 2; i < fds.length; i++) {
            auxFileChannels[i - 2] = new InputChannel(Util.getRequestFile(fds[i]), null);
        }
    }

    public void setIOFileChannels(FileChannel request, FileChannel response, InputChannel[] auxFiles) throws IOException {
        requestIn = request;
        responseOut = new CountingOutputStream(new BufferedOutputStream(Channels.newOutputStream(response)));
        this.auxFileChannels = auxFiles;
    }

    public FileChannel getRequestIn() {
        return requestIn;
    }

    public synchronized FileChannel getDuplicateRequest() throws IOException {
        // Opens a fresh channel on descriptor 0 at each call and rewinds it, so each caller reads
        // the body from the start. It needs `initialize` and the received descriptors;
        // synchronized because the tracking list is shared.
        FileChannel duplicateChannel = Util.getRequestFile(fdReaderState.fdHandles[0]);
        duplicateRequestChannels.add(duplicateChannel);
        duplicateChannel.position(0);
        return duplicateChannel;
    }

    public CountingOutputStream getResponseOut() {
        return this.responseOut;
    }

    public void flushResponse() throws IOException {
        responseOut.flush();
    }

    public long flushedCount() {
        // Counts every byte written through `responseOut`, including bytes still held in its
        // buffer.
        return responseOut.getCount();
    }

    public InputChannel[] getAuxFileChannels() {
        return this.auxFileChannels;
    }

    @Override
    public void close() {
        // Null when `initialize` never ran.
        if (fdReaderState != null) {
            fdReaderState.cleanup();
        }
        Util.closeAndIgnore(requestIn);
        Util.closeAndIgnore(responseOut);
        if (auxFileChannels != null) {
            for (InputChannel ic : auxFileChannels) {
                Util.closeAndIgnore(ic);
            }
        }
        for (FileChannel duplicateChannel : duplicateRequestChannels) {
            Util.closeAndIgnore(duplicateChannel);
        }
        // Clearing the list keeps a second `close` from closing these channels again.
        duplicateRequestChannels.clear();
    }

    @Override
    public String toString() {
        return "S2Request{" +
                "version=" + version +
                ", fileDescriptorCount=" + fileDescriptorCount +
                ", fdMessageCount=" + fdMessageCount +
                ", functionName='" + functionName + '\'' +
                ", length=" + length +
                '}';
    }
}
