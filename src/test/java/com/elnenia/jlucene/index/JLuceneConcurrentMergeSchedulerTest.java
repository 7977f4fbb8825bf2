/*
 * Checks that a merge triggered by a commit waits for merges queued by an earlier trigger and
 * reports their failure. A one-shot source hands out a single empty merge whose run always throws.
 * The flush-triggered call queues that merge on the executor. The commit-triggered call, with
 * nothing left pending, must still throw the IOException.
 */
package com.elnenia.jlucene.index;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.index.MergeTrigger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JLuceneConcurrentMergeSchedulerTest {

    @Test
    void blockingTriggerWaitsForEarlierMerges() throws Exception {
        var executor = new MemoryAwareExecutor(null, 2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), 0.8);
        var scheduler = new JLuceneConcurrentMergeScheduler(executor);
        var source = new MergeScheduler.MergeSource() {
            MergePolicy.OneMerge next = new MergePolicy.OneMerge(new CodecReader[0]);

            public MergePolicy.OneMerge getNextMerge() {
                // Hands out the merge once and then null, so hasPendingMerges turns false after
                // the first call.
                MergePolicy.OneMerge merge = next;
                next = null;
                return merge;
            }

            public void onMergeFinished(MergePolicy.OneMerge merge) {
            }

            public boolean hasPendingMerges() {
                return next != null;
            }

            public void merge(MergePolicy.OneMerge merge) throws IOException {
                throw new IOException("merge failed");
            }
        };
        scheduler.merge(source, MergeTrigger.SEGMENT_FLUSH);
        // nothing is pending now, but the commit must still wait for the queued merge and report it
        assertThrows(IOException.class, () -> scheduler.merge(source, MergeTrigger.COMMIT));
        executor.shutdown();
    }
}
