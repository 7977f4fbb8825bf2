/*
 * Index-build settings read under short aliases: the gap between positions of successive values,
 * full-text options that default to an empty FtsIndexOptions, and batch offsets that stay null
 * unless given.
 */
package com.elnenia.jlucene.options;

import com.elnenia.mcs.Option;

public class IndexOptions {
    @Option(aliases = "pg")
    public int positionIncrementGap = 100;
    @Option(aliases = "fio")
    public FtsIndexOptions ftsIndexOptions = new FtsIndexOptions();
    @Option(aliases = "bo", max = Long.MAX_VALUE)
    public long[] batchOffsets;

    public FtsIndexOptions getFtsIndexOptions() {
        return ftsIndexOptions;
    }

    public long[] getBatchOffsets() {
        return batchOffsets;
    }

    public int getPositionIncrementGap() {
        return positionIncrementGap;
    }
}
