package com.elnenia.jlucene;

import com.elnenia.mcs.S2Request;

/**
 * Reads the JLucene cache flags of a request. Each needs FILE_ID_INCLUDED as well, since the
 * caches are keyed by file id.
 */
public class JLuceneRequest extends S2Request {
    static final long CACHE_INDEX = 0x02;
    static final long CACHE_STATS = 0x04;

    private boolean hasFlags(long mask) {
        long all = Flags.FILE_ID_INCLUDED.value | mask;
        return (getFlags() & all) == all;
    }

    public boolean shouldCacheIndex() {
        return hasFlags(CACHE_INDEX);
    }

    public boolean shouldCacheStats() {
        return hasFlags(CACHE_STATS);
    }
}
