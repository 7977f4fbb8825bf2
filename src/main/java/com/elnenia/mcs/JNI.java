package com.elnenia.mcs;

import java.io.IOException;

/**
 * The native part (src/main/c/jni.c, built as libmcs): descriptor passing over the socket.
 */
public class JNI {
    static {
        System.loadLibrary("mcs");
    }

    public static native int giveMeANumber();

    /**
     * Receives the descriptor messages already waiting on the non-blocking socket and hands each
     * batch to state.processNewFDs while more are expected. Returns when none is waiting; throws
     * EOFException when the peer has closed.
     */
    public static native void readFileDescriptors(int socket, S2Request.FDReaderState state) throws IOException;

    public static native void close(int fd);
}
