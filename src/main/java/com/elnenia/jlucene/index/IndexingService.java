package com.elnenia.jlucene.index;

import com.elnenia.jlucene.InMemoryDirectory;
import com.elnenia.jlucene.request.DocumentIterator;
import com.elnenia.jlucene.request.RowdatIterator;
import com.elnenia.mcs.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.util.SameThreadExecutorService;

public class IndexingService {
    /**
     * Segment size cap in MB: (2^30 - 1) / 2^20 truncates to 1023.
     */
    static final int MAX_SEGMENT_SIZE = (int) bytesToMB(1024 * 1024 * 1024 - 1);

    /**
     * Indexes one batch of rows into the shared writer on a pool thread. An IOException is kept
     * for createIndex to rethrow after waiting.
     */
    private static class IndexTask extends MemoryAwareExecutor.Task {
        IndexWriter writer;
        DocumentIterator iterator;

        IOException caughtException;

        int rowCount;

        IndexTask(IndexWriter writer, DocumentIterator iterator) {
            this.writer = writer;
            this.iterator = iterator;

            caughtException = null;
            rowCount = 0;
        }

        @Override
        public Void call() {
            try {
                while (iterator.hasNext()) {
                    writer.addDocument(iterator.next());
                    rowCount++;
                }
                // Flushes a buffered set of documents to a segment on this pool thread rather than
                // leaving it for commit.
                writer.flushNextBuffer();
            } catch (IOException e) {
                caughtException = e;
            }
            return null;
        }

        public int rowCount() {
            return this.rowCount;
        }

        @Override
        public long getEstimatedMemoryUsage() {
            // Memory the executor counts for this task is three times the batch size, so a 100 MB
            // batch counts as 300 MB.
            return iterator.totalSizeBytes() * 3;
        }
    }

    AbstractExecutorService executor = null;

    static final String THREADS = "S2_JLUCENE_INDEX_SERVICE_THREADS";
    static final String USE_INDEX_SERVICE = "S2_JLUCENE_USE_INDEX_SERVICE";
    static final int DEFAULT_THREAD_COUNT = 8;
    static final int MAX_THREAD_COUNT = 64;

    static final Logger logger = Logger.getLogger(IndexingService.class.getName());

    public IndexingService(FileHandler loggingFileHandler, boolean isTest) {
        if (loggingFileHandler != null) {
            logger.addHandler(loggingFileHandler);
        }
        String useIndexService = Util.getGlobalProperty(USE_INDEX_SERVICE, isTest);
        // Only the exact string "true" enables the pool. Anything else, including null, indexes on
        // the calling thread.
        if (useIndexService != null && useIndexService.equals("true")) {
            // Read the number of threads from the global variable or use the default
            int indexingServiceThreads = Util.getGlobalPropertyAsInt(THREADS, DEFAULT_THREAD_COUNT, isTest);
            // Caps the configured count at 64, so 100 becomes 64.
            indexingServiceThreads = Math.min(MAX_THREAD_COUNT, indexingServiceThreads);
            executor = new MemoryAwareExecutor(
                    loggingFileHandler,
                    indexingServiceThreads,
                    indexingServiceThreads,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(),
                    0.80
            );
            logger.info("Indexing Service starting with %d threads".formatted(indexingServiceThreads));
        } else {
            executor = new SameThreadExecutorService();
            logger.info("Indexing Service starting with SameThreadExecutorService");
        }
    }

    // Returns the number of rows indexed
    public long createIndex(DocumentIterator documentIterator, IndexWriterConfig config, InMemoryDirectory directory, long[] batchOffsets) throws IOException {
        long rowCount = 0;
        // If it is pool executor based and batchOffsets are supplied for a RowdatIterator,
        // index the batches in parallel, one cloned iterator per batch
        if (executor instanceof MemoryAwareExecutor poolExecutor &&
                batchOffsets != null && batchOffsets.length > 0 && documentIterator instanceof RowdatIterator) {
            JLuceneConcurrentMergeScheduler scheduler = new JLuceneConcurrentMergeScheduler(poolExecutor);
            config = config.setMergeScheduler(scheduler);
            TieredMergePolicy mergePolicy = new TieredMergePolicy();
            // A third of the JVM's current heap, at most 1023 MB. A 6144 MB heap gives 2048, which
            // is capped to 1023. The same value is used as floor segment size and RAM buffer size.
            long maxSegmentSizeMB = bytesToMB(Runtime.getRuntime().totalMemory()) / 3;
            if (maxSegmentSizeMB > MAX_SEGMENT_SIZE) {
                maxSegmentSizeMB = MAX_SEGMENT_SIZE;
            }
            mergePolicy.setMaxMergedSegmentMB(maxSegmentSizeMB);
            mergePolicy.setFloorSegmentMB(maxSegmentSizeMB);
            config = config.setMergePolicy(mergePolicy);

            config = config.setRAMBufferSizeMB(maxSegmentSizeMB);
            try (IndexWriter writer = new IndexWriter(directory, config)) {
                ArrayList<IndexTask> tasks = new ArrayList<>();
                // one extra iteration for the last batch, cloned with no limit
                for (int i = 0; i <= batchOffsets.length; i++) {
                    // Batch i covers [batchOffsets[i-1], batchOffsets[i]), and the first batch
                    // starts after the header. Offsets {100, 200} give [header, 100), [100, 200)
                    // and [200, end).
                    long start = (i == 0) ? documentIterator.headerSizeBytes() : batchOffsets[i-1];
                    long limit = (i < batchOffsets.length) ? batchOffsets[i] : -1;
                    DocumentIterator clone = documentIterator.clone(start, limit);
                    IndexTask task = new IndexTask(writer, clone);
                    task.submit(poolExecutor);
                    tasks.add(task);
                }

                // Every batch finishes before a failure is rethrown, so the writer is never closed
                // under a running task.
                for (var task: tasks) {
                    try {
                        task.waitForTaskCompletion();
                    } catch (IOException e) {
                        // reported by the loop below
                    }
                }
                // Reads each rowCount in submission order. The first failure is rethrown wrapped in
                // IOException.
                for (var task: tasks) {
                    task.waitForTaskCompletion();
                    if (task.caughtException != null) {
                        throw new IOException(task.caughtException);
                    }
                    rowCount += task.rowCount();
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("IndexingService: Indexed %d rows across %d batches before commit", rowCount, tasks.size()));
                }

                writer.commit();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("IndexingService: Indexed and commited %d rows across %d batches", rowCount, tasks.size()));
                }
                // Runs after commit, so the committed index stays in the directory even if the
                // merge is skipped.
                tryForceMerge(writer);
            }
        } else { // single threaded
            // The config must carry a TieredMergePolicy; any other policy makes this cast throw
            // ClassCastException.
            TieredMergePolicy mergePolicy = (TieredMergePolicy) config.getMergePolicy();
            assert mergePolicy != null;
            mergePolicy.setMaxMergedSegmentMB(MAX_SEGMENT_SIZE);
            config = config.setMergePolicy(mergePolicy);
            try (IndexWriter writer = new IndexWriter(directory, config)) {
                while (documentIterator.hasNext()) {
                    writer.addDocument(documentIterator.next());
                    rowCount++;
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("Indexed %d rows in single-threaded mode before commit", rowCount));
                }
                writer.commit();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("Indexed and commited %d rows in single-threaded mode", rowCount));
                }
                tryForceMerge(writer);
            }
        }
        return rowCount;
    }

    /**
     * Tries to force merge the segments in the index. If an OutOfMemoryError occurs during this process,
     * it logs a warning and continues without throwing an exception.
     *
     * @param writer the IndexWriter used to create the index
     * @throws IOException if an I/O error occurs during the force merge operation and it is not an OutOfMemoryError
     */
    private void tryForceMerge(IndexWriter writer) throws IOException {
        try {
            // Merges down to one segment and waits for the merge to finish.
            writer.forceMerge(1, true);
        } catch (IOException | IllegalStateException e) {
            // The OutOfMemoryError can arrive as the cause of either exception type, so the whole
            // cause chain is checked.
            if (containsOutOfMemoryError(e)) {
                logger.warning("OutOfMemoryError during forceMerge. Continuing without forceMerge.");
            } else {
                throw e;
            }
        }
    }

    /**
     * Checks if the given throwable is caused by an OutOfMemoryError.
     *
     * @param t the throwable to be checked
     * @return true if the throwable is caused by an OutOfMemoryError, false otherwise
     */
    private static boolean containsOutOfMemoryError(Throwable t) {
        while (t != null) {
            if (t instanceof OutOfMemoryError) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    private static long bytesToMB(long bytes) {
        return bytes / (1024 * 1024);
    }
}
