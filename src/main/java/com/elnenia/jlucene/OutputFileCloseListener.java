package com.elnenia.jlucene;

import java.io.ByteArrayOutputStream;

/**
 * Told when an in-memory output is closed, with the bytes written to it.
 */
public interface OutputFileCloseListener {
    void outputFileClosed(String name, ByteArrayOutputStream stream);
}
