package com.elnenia.jlucene.index;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.index.MergeTrigger;

/**
 * Runs merges as tasks on the shared MemoryAwareExecutor and waits for them only on blocking
 * triggers.
 */
public class JLuceneConcurrentMergeScheduler extends MergeScheduler {
    MemoryAwareExecutor executor;

    private static class IndexMergerTask extends MemoryAwareExecutor.Task {
        MergeSource mergeSource;
        MergePolicy.OneMerge merge;
        IOException caughtException;
        JLuceneConcurrentMergeScheduler scheduler;

        IndexMergerTask(JLuceneConcurrentMergeScheduler scheduler, MergeSource mergeSource, MergePolicy.OneMerge merge) {
            this.mergeSource = mergeSource;
            this.merge = merge;
            this.scheduler = scheduler;
            this.caughtException = null;
        }

        @Override
        public Void call() {
            try {
                // Runs only after a successful merge. On IOException no follow-up merges are
                // scheduled, and the error surfaces at the next blocking merge call.
                mergeSource.merge(merge);
                scheduler.runOnMergeFinished(mergeSource);
            } catch (IOException e) {
                caughtException = e;
            }
            return null;
        }

        @Override
        public long getEstimatedMemoryUsage() {
            // estimated number of bytes to be merged
            return merge.estimatedMergeBytes;
        }
    }

    /**
     * Holds submitted merges until a blocking trigger drains them, including merges queued by
     * earlier non-blocking calls.
     */
    ConcurrentLinkedQueue<IndexMergerTask> tasks = new ConcurrentLinkedQueue<>();

    JLuceneConcurrentMergeScheduler(MemoryAwareExecutor executor) {
        this.executor = executor;
    }

    private static final EnumSet<MergeTrigger> BLOCKING_TRIGGERS =
            EnumSet.of(
                    MergeTrigger.EXPLICIT, MergeTrigger.CLOSING, MergeTrigger.COMMIT, MergeTrigger.FULL_FLUSH);

    // Called from a merge task after its merge is done, so that merges which became
    // pending in the meantime are picked up and submitted; synchronized so that
    // finishing tasks schedule the next merges one at a time.
    synchronized void runOnMergeFinished(MergeSource mergeSource) throws IOException {
        merge(mergeSource, MergeTrigger.MERGE_FINISHED);
    }

    @Override
    public void merge(MergeSource mergeSource, MergeTrigger trigger) throws IOException {
        // Returns at once only when nothing is pending and no earlier task is queued; a blocking
        // trigger still waits for merges that earlier non-blocking calls submitted.
        if (!mergeSource.hasPendingMerges() && tasks.isEmpty()) {
            return;
        }
        MergePolicy.OneMerge merge;
        while((merge = mergeSource.getNextMerge())!= null) {
            IndexMergerTask task = new IndexMergerTask(this, mergeSource, merge);
            task.submit(executor);
            tasks.add(task);
        }

        // MERGE_FINISHED is not blocking, so a pool thread that has just finished a merge never
        // waits here on other merges.
        if (!tasks.isEmpty() && BLOCKING_TRIGGERS.contains(trigger)) {
            IndexMergerTask task;
            while ((task = tasks.poll()) != null) {
                task.waitForTaskCompletion();
                if (task.caughtException != null) {
                    // The first failure stops the drain, and tasks not yet polled stay queued.
                    throw new IOException(task.caughtException);
                }
            }
        }
    }
}
