package com.elnenia.mcs;

/**
 * Paths of the request, response and auxiliary files for a call that passes no descriptors.
 * Lists are joined with ':'.
 */
public class HandshakeOptions {
    @Option
    public String requestPath;

    @Option
    public String responsePath;

    @Option
    public String auxiliaryPaths;

    @Option
    public String auxiliaryIds;
}
