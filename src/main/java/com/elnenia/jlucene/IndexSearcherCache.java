/*
 * Hands out CachedIndexSearcher instances for input channels, either uncached over the channel
 * itself or through a Guava cache keyed by the channel's id. On a cache miss the index is copied
 * into a ByteBuffersDirectory or into a temp file, depending on its size, and the matching byte
 * counter grows by that size. When the cache drops an entry, the removal listener subtracts the
 * same size from that counter and closes the searcher, releasing any temp file.
 */
package com.elnenia.jlucene;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.elnenia.mcs.InputChannel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;

public class IndexSearcherCache {
    private final Logger logger;
    private final LoadingCache<String, CachedIndexSearcher> cache;
    private final long maximumSize;
    private final long maxInMemorySize;
    private final AtomicLong indexFilesInMemorySize = new AtomicLong();
    private final AtomicLong indexFilesTempFileSize = new AtomicLong();

    public IndexSearcherCache(Logger logger, long maximumSize, Duration duration, long maxInMemorySizeMB) {
        this.logger = logger;
        this.maximumSize = maximumSize;
        // Megabytes to bytes: 64 gives 64 * 1024 * 1024 = 67108864, computed in long.
        this.maxInMemorySize = maxInMemorySizeMB * 1024 * 1024;

        // expireAfterAccess is given whole seconds, so sub-second parts of duration are dropped;
        // recordStats is what makes stats() count anything.
        cache = CacheBuilder.newBuilder()
                .maximumSize(maximumSize)
                .recordStats()
                .expireAfterAccess(duration.toSeconds(), TimeUnit.SECONDS)
                .removalListener(removalListener)
                .build(new CacheLoader<String, CachedIndexSearcher>() {
                    @Override
                    public CachedIndexSearcher load(String id) {
                        return null;
                    }
                });
    }

    public void cleanUp() {
        cache.cleanUp();
    }

    public CacheStats stats() {
        return cache.stats();
    }

    public long getIndexFilesInMemorySize() {
        return indexFilesInMemorySize.get();
    }

    public long getIndexFilesTempFileSize() {
        return indexFilesTempFileSize.get();
    }

    public CachedIndexSearcher getSearcher(InputChannel ic, boolean cacheIndex) throws IOException {
        String cacheID = ic.getId();
        // A zero maximum size, or a request that opts out, gets a FILE-typed searcher reading the
        // channel directly; the cache does not hold it, it has no temp file, and neither byte
        // counter changes.
        if (maximumSize == 0 || !cacheIndex) {
            FileChannel ch = ic.getChannel();
            return createSearcher(DirectoryReader.open(new RandomAccessFileDirectory(ch)), CachedIndexSearcher.Type.FILE, ch.size(), ic);
        }

        try {
            // The loader runs only on a miss, and Guava makes concurrent callers for the same id
            // wait for that one load.
            return cache.get(cacheID, () -> {
                FileChannel ch = ic.getChannel();

                long start = System.currentTimeMillis();
                long size = ch.size();
                CachedIndexSearcher result;

                // The boundary is inclusive: with a 64 MB limit, an index of exactly 67108864
                // bytes stays in memory, and one byte more goes to a temp file.
                if (size <= maxInMemorySize) {
                    logger.fine("Caching IndexSearcher for " + cacheID + " (in memory) " + size + " bytes");
                    Directory fromDir = new RandomAccessFileDirectory(ch);
                    Directory dir = new ByteBuffersDirectory();
                    String[] files = fromDir.listAll();
                    for (String file : files) {
                        dir.copyFrom(fromDir, file, file, IOContext.DEFAULT);
                    }
                    result = createSearcher(DirectoryReader.open(dir), CachedIndexSearcher.Type.IN_MEMORY, size, ic);
                    indexFilesInMemorySize.getAndAdd(size);
                } else {
                    logger.fine("Caching IndexSearcher for " + cacheID + " (temp file) " + size + " bytes");
                    File tempFile = File.createTempFile("jlucene-", ".tmp");
                    tempFile.deleteOnExit();
                    FileChannel out = new RandomAccessFile(tempFile, "rw").getChannel();

                    try {
                        ByteBuffer buf = ByteBuffer.allocateDirect(4096);
                        // flip readies the bytes just read for writing, and compact keeps any
                        // bytes out.write did not take while making room for the next read.
                        while (ch.read(buf) != -1) {
                            buf.flip();
                            out.write(buf);
                            buf.compact();
                        }
                        ch.close();

                        Directory dir = new RandomAccessFileDirectory(out);
                        result = createSearcher(DirectoryReader.open(dir), CachedIndexSearcher.Type.FILE, size, ic);
                    } catch (IOException e) {
                        // A failed copy or open leaves no temp file behind.
                        out.close();
                        tempFile.delete();
                        throw e;
                    }
                    // Counters rise only after the searcher was built, so a failed load adds
                    // nothing the removal listener would later subtract.
                    indexFilesTempFileSize.getAndAdd(size);
                    result.setTempFile(tempFile, out);
                }
                logger.fine("Cached IndexSearcher for " + cacheID + " in " + (System.currentTimeMillis() - start) + " ms");

                return result;
            });
        } catch (ExecutionException e) {
            // Loader exceptions arrive wrapped in ExecutionException and are rewrapped as
            // IOException.
            throw new IOException(e);
        }
    }

    private CachedIndexSearcher createSearcher(DirectoryReader reader,
                                      CachedIndexSearcher.Type cachedType,
                                      long size, InputChannel ic) throws IOException {
        CachedIndexSearcher cachedIndexSearcher = new S2Searcher(reader);
        cachedIndexSearcher.setType(cachedType);
        cachedIndexSearcher.setSize(size);
        cachedIndexSearcher.setInputChannel(ic);
        return cachedIndexSearcher;
    }

    /**
     * Runs for every removal cause, including expiry and size eviction; e.g. dropping a 1000-byte
     * IN_MEMORY searcher lowers indexFilesInMemorySize by 1000.
     */
    RemovalListener<String, CachedIndexSearcher> removalListener = removal -> {
        CachedIndexSearcher searcher = removal.getValue();

        switch (searcher.getType()) {
            case IN_MEMORY:
                indexFilesInMemorySize.getAndAdd(-1 * searcher.getSize());
                break;
            case FILE:
                indexFilesTempFileSize.getAndAdd(-1 * searcher.getSize());
                break;
        }

        try {
            searcher.close();
        } catch (IOException e) {
        }
    };
}
