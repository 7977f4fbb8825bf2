/*
 * Holds the BM25 collection and term statistics shared across indexes, and moves them through the
 * blob layout given in the class comment. The channel constructor reads one blob into fresh maps,
 * and write emits them again in the same layout. getStatsForAggregate reads every blob left in a
 * channel and sums them into a single instance. The maps passed to the second constructor are kept
 * as given, so the caller and the instance share them.
 */
package com.elnenia.jlucene;

import com.google.common.io.CountingInputStream;
import com.google.common.io.LittleEndianDataInputStream;
import com.elnenia.mcs.Rowdat;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.util.BytesRef;

/**
 * BM25 statistics in the little-endian blob that jlucene_stats writes and
 * jlucene_search_with_stats reads:
 * int64 collection entry count; each: Rowdat string field, int8 null indicator (1 null), then
 * int64 maxDoc, docCount, sumTotalTermFreq, sumDocFreq;
 * int64 term entry count; each: Rowdat string field, Rowdat string term text, int8 null
 * indicator, then int64 docFreq, totalTermFreq.
 * A null value means no index had statistics for that field or term.
 */
public class RowdatStats {
    private final Map<String, CollectionStatistics> collectionStats;
    private final Map<Term, TermStatistics> termStats;

    /**
     * Reads one blob from the channel's position.
     */
    public RowdatStats(FileChannel channel) throws IOException {
        this(new HashMap<>(), new HashMap<>());
        // Channels.newInputStream advances the channel's own position, and the buffer may read
        // ahead, so after this call the position can lie past the blob's end.
        read(new LittleEndianDataInputStream(new BufferedInputStream(Channels.newInputStream(channel))));
    }

    public RowdatStats(Map<String, CollectionStatistics> collectionStats, Map<Term, TermStatistics> termStats) {
        this.collectionStats = collectionStats;
        this.termStats = termStats;
    }

    public Map<String, CollectionStatistics> getCollectionStats() {
        return collectionStats;
    }

    public Map<Term, TermStatistics> getTermStats() {
        return termStats;
    }

    private void read(DataInput in) throws IOException {
        // Counts are int64 in the blob, so the loop counts with a long to match.
        long count = in.readLong();
        for (long i = 0; i < count; i++) {
            String field = Rowdat.readStringWithNullIndicator(in);
            // The indicator decides whether the numbers follow; any nonzero byte counts as null,
            // while write only emits 1.
            if (in.readByte() != 0) {
                collectionStats.put(field, null);
            } else {
                // The readLong calls run left to right: maxDoc, docCount, sumTotalTermFreq, then
                // sumDocFreq.
                collectionStats.put(field, new CollectionStatistics(
                    field, in.readLong(), in.readLong(), in.readLong(), in.readLong()));
            }
        }
        count = in.readLong();
        for (long i = 0; i < count; i++) {
            String field = Rowdat.readStringWithNullIndicator(in);
            String text = Rowdat.readStringWithNullIndicator(in);
            // If the same field and text appear twice in a blob, the map keeps only the last
            // entry.
            Term term = new Term(field, text);
            if (in.readByte() != 0) {
                termStats.put(term, null);
            } else {
                // term.bytes() is the UTF-8 form of the text, which TermStatistics takes.
                termStats.put(term, new TermStatistics(term.bytes(), in.readLong(), in.readLong()));
            }
        }
    }

    public void write(DataOutput out) throws IOException {
        // The count comes first so the reader knows how many entries follow; the map's iteration
        // order becomes the blob order.
        out.writeLong(collectionStats.size());
        for (Map.Entry<String, CollectionStatistics> e : collectionStats.entrySet()) {
            Rowdat.writeStringWithNullIndicator(out, e.getKey());
            CollectionStatistics s = e.getValue();
            // A null value writes 1 and skips the numbers, matching what read expects.
            out.writeByte(s == null ? 1 : 0);
            if (s != null) {
                out.writeLong(s.maxDoc());
                out.writeLong(s.docCount());
                out.writeLong(s.sumTotalTermFreq());
                out.writeLong(s.sumDocFreq());
            }
        }
        out.writeLong(termStats.size());
        for (Map.Entry<Term, TermStatistics> e : termStats.entrySet()) {
            Rowdat.writeStringWithNullIndicator(out, e.getKey().field());
            Rowdat.writeStringWithNullIndicator(out, e.getKey().text());
            TermStatistics s = e.getValue();
            out.writeByte(s == null ? 1 : 0);
            if (s != null) {
                out.writeLong(s.docFreq());
                out.writeLong(s.totalTermFreq());
            }
        }
    }

    /**
     * Reads blobs back to back from the channel's position to its end and sums them per field and
     * per term. A null adds nothing; a field whose maxDoc sums to 0, or a term whose docFreq sums
     * to 0, is null again, as Lucene's statistics cannot hold 0.
     */
    public static RowdatStats getStatsForAggregate(FileChannel channel, Logger logger) throws IOException {
        // Taken before reading, because reads move the channel position; the loop stops once this
        // many bytes have been consumed.
        long remaining = channel.size() - channel.position();
        // The counter sits above the buffer, so it counts bytes handed to the reader rather than
        // bytes fetched from the channel, which can run ahead.
        CountingInputStream counter = new CountingInputStream(new BufferedInputStream(Channels.newInputStream(channel)));
        DataInput in = new LittleEndianDataInputStream(counter);

        Map<String, long[]> fieldSums = new HashMap<>();
        Map<Term, long[]> termSums = new HashMap<>();
        int blobs = 0;
        // A truncated last blob makes a readLong throw EOFException instead of ending the loop.
        while (counter.getCount() < remaining) {
            RowdatStats stats = new RowdatStats(new HashMap<>(), new HashMap<>());
            stats.read(in);
            blobs++;
            stats.collectionStats.forEach((field, s) -> {
                // The entry is created even for a null value, so a field seen only as null still
                // appears in the result, as null.
                long[] sum = fieldSums.computeIfAbsent(field, k -> new long[4]);
                if (s != null) {
                    // For example, maxDoc 100 and 250 from two blobs sum to 350, and a third blob
                    // with null adds nothing.
                    sum[0] += s.maxDoc();
                    sum[1] += s.docCount();
                    sum[2] += s.sumTotalTermFreq();
                    sum[3] += s.sumDocFreq();
                }
            });
            stats.termStats.forEach((term, s) -> {
                long[] sum = termSums.computeIfAbsent(term, k -> new long[2]);
                if (s != null) {
                    sum[0] += s.docFreq();
                    sum[1] += s.totalTermFreq();
                }
            });
        }

        Map<String, CollectionStatistics> collectionStats = new HashMap<>(fieldSums.size());
        // Only the maxDoc sum decides null; the other three sums are passed on as they are.
        fieldSums.forEach((field, sum) -> collectionStats.put(field,
            sum[0] == 0 ? null : new CollectionStatistics(field, sum[0], sum[1], sum[2], sum[3])));
        Map<Term, TermStatistics> termStats = new HashMap<>(termSums.size());
        // Only the docFreq sum decides null; totalTermFreq is passed on unchecked.
        termSums.forEach((term, sum) -> termStats.put(term,
            sum[0] == 0 ? null : new TermStatistics(term.bytes(), sum[0], sum[1])));

        logger.fine("Aggregated " + blobs + " statistics blobs: " + collectionStats.size() + " fields, "
            + termStats.size() + " terms");
        // The result owns the new maps, and nothing of the per-blob instances is kept.
        return new RowdatStats(collectionStats, termStats);
    }
}
