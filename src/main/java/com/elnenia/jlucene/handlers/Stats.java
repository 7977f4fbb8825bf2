/*
 * Computes collection and term statistics for the fields and terms of a list of BM25 queries,
 * summed over every index passed as an auxiliary file, and writes them as RowdatStats. When stats
 * caching is enabled for the request it first tries to answer entirely from cached per-file
 * statistics; a single cache miss abandons that attempt and the stats are computed from searchers
 * opened on each file, which go through the context's accessors when caching is on. A field or
 * term found in no file maps to null.
 */
package com.elnenia.jlucene.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.CachedIndexSearcher;
import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.GlobalContext;
import com.elnenia.jlucene.JLucene;
import com.elnenia.jlucene.RowdatStats;
import com.elnenia.jlucene.S2SearcherThreadLocal;
import com.elnenia.jlucene.StatsCache;
import com.elnenia.jlucene.options.SearchOptions;
import com.elnenia.jlucene.parsers.ParserUtil;
import com.elnenia.mcs.Function;
import com.elnenia.mcs.HttpExchangeImpl;
import com.elnenia.mcs.InputChannel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermStates;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.util.BytesRef;

/**
 * Takes a list of text queries and a set of row data files and returns elements of CollectionStats
 * and TermStats necessary for BM25 relevance ranking. Fully summarized term and collection
 * frequencies are returned across all row data files provided in the request.
 */
@Function(name = "jlucene_stats")
public class Stats extends SearchOptions implements HttpHandler {
  @Override
  public void handle(HttpExchange exchange) throws IOException {
    List<String> queriesTexts = getBM25Queries();
    if (queriesTexts == null || queriesTexts.isEmpty()) {
      throw new IOException("Missing queries");
    }

    List<ColumnInfo> columnInfoList = getFields();

    InputChannel[] auxFiles = HttpExchangeImpl.getAuxiliaryFiles(exchange);
    // Unlike the search handlers, any number of indexes is accepted here, but at least one.
    if (auxFiles == null || auxFiles.length == 0) {
      throw new IOException("Request must contain at least one index.");
    }

    Set<String> parsedFields = new HashSet<>();
    Set<Term> parsedTerms = new HashSet<>();
    Analyzer analyzer = getFtsIndexOptions().buildAnalyzer(columnInfoList);
    // Parsing fills parsedFields and parsedTerms with what the queries use; any return value is
    // ignored.
    ParserUtil.parseBM25Queries(analyzer, columnInfoList, queriesTexts, parsedFields, parsedTerms);

    // Clears any statistics a previous request left on this thread so they do not carry over into
    // this request.
    S2SearcherThreadLocal.remove();
    GlobalContext context = JLucene.getGlobalContext(exchange);

    if (JLucene.shouldCacheStats(exchange)) {
      boolean responded =
          respondWithStatsFromCache(exchange, auxFiles, parsedFields, parsedTerms, context);
      // True means the response is already written, so the handler must return rather than write a
      // second one.
      if (responded) {
        return;
      }
    }

    CachedIndexSearcher[] searchers = new CachedIndexSearcher[auxFiles.length];
    for (int i = 0; i < auxFiles.length; i++) {
      searchers[i] = context.getSearcher(auxFiles[i], JLucene.shouldCacheIndex(exchange));
    }

    Map<String, CollectionStatistics> collectionStats =
        collectionStatistics(searchers, parsedFields, context, exchange);
    Map<Term, TermStatistics> termStats = termStatistics(searchers, parsedTerms, context, exchange);

    writeResponse(exchange, collectionStats, termStats);
  }

  /**
   * Collection stats are tried first and term stats only if those all hit; false means nothing was
   * written and the caller falls back to the searchers.
   */
  boolean respondWithStatsFromCache(
      HttpExchange exchange,
      InputChannel[] auxFiles,
      Set<String> fields,
      Set<Term> terms,
      GlobalContext context)
      throws IOException {
    Map<String, CollectionStatistics> collectionStats =
        collectionStatisticsFromCache(auxFiles, fields, context);
    if (collectionStats == null) {
      return false;
    }

    Map<Term, TermStatistics> termStats = termStatisticsFromCache(auxFiles, terms, context);
    if (termStats == null) {
      return false;
    }

    writeResponse(exchange, collectionStats, termStats);
    return true;
  }

  private Map<String, CollectionStatistics> collectionStatisticsFromCache(
      InputChannel[] inputChannels, Set<String> fields, GlobalContext context) throws IOException {
    Map<String, CollectionStatistics> stats = new HashMap<>(fields.size());
    for (String field : fields) {
      if (!stats.containsKey(field)) {
        StatsCache.CachedCollectionStatistics s =
            cachedCollectionStatistics(inputChannels, field, context);
        if (s == null) {
          return null;
        }
        // s.stats may be null here, which records the field as absent from every file rather than
        // as a cache miss.
        stats.put(field, s.stats);
      }
    }
    return stats;
  }

  private StatsCache.CachedCollectionStatistics cachedCollectionStatistics(
      InputChannel[] inputChannels, String field, GlobalContext context) throws IOException {
    // Sums each file's cached values for the field, e.g. maxDoc 10 in one file and 5 in another
    // gives 15.
    long maxDoc = 0;
    long docCount = 0;
    long sumTotalTermFreq = 0;
    long sumDocFreq = 0;

    for (InputChannel inputChannel : inputChannels) {
      StatsCache.CachedCollectionStatistics s =
          context.cachedCollectionStatistics(inputChannel, field);

      // We wanted to get stats from the cache, but we couldn't.
      if (s == null) {
        // Returning null makes collectionStatisticsFromCache return null too, so the whole cache
        // answer is dropped.
        return null;
      }

      // It was cached that these statistics couldn't be computed.
      if (s.isNull()) {
        continue;
      }

      maxDoc += s.stats.maxDoc();
      docCount += s.stats.docCount();
      sumTotalTermFreq += s.stats.sumTotalTermFreq();
      sumDocFreq += s.stats.sumDocFreq();
    }

    CollectionStatistics stats;
    // CollectionStatistics rejects a zero maxDoc, so a field absent from every file becomes a
    // wrapper holding null, which still counts as a cache hit.
    if (maxDoc == 0) {
      stats = null;
    } else {
      stats = new CollectionStatistics(field, maxDoc, docCount, sumTotalTermFreq, sumDocFreq);
    }

    return new StatsCache.CachedCollectionStatistics(stats);
  }

  private Map<Term, TermStatistics> termStatisticsFromCache(
      InputChannel[] inputChannels, Set<Term> terms, GlobalContext context) throws IOException {
    Map<Term, TermStatistics> stats = new HashMap<>(terms.size());
    for (Term term : terms) {
      if (!stats.containsKey(term)) {
        StatsCache.CachedTermStatistics s = cachedTermStatistics(inputChannels, term, context);
        if (s == null) {
          return null;
        }
        stats.put(term, s.stats);
      }
    }
    return stats;
  }

  private StatsCache.CachedTermStatistics cachedTermStatistics(
      InputChannel[] inputChannels, Term fieldAndText, GlobalContext context) throws IOException {
    long docFreq = 0;
    long totalTermFreq = 0;

    for (InputChannel inputChannel : inputChannels) {
      StatsCache.CachedTermStatistics s = context.cachedTermStatistics(inputChannel, fieldAndText);

      // We wanted to get stats from the cache, but we couldn't.
      if (s == null) {
        // One uncached file makes the whole cache answer unusable, through termStatisticsFromCache
        // returning null.
        return null;
      }

      // It was cached that these statistics couldn't be computed.
      if (s.isNull()) {
        continue;
      }

      // nothing in this file.
      if (s.stats.docFreq() <= 0) {
        continue;
      }

      docFreq += s.stats.docFreq();
      totalTermFreq += s.stats.totalTermFreq();
    }

    TermStatistics stats;
    // TermStatistics needs a positive docFreq; e.g. docFreq 3 and 0 in two files gives 3, while 0
    // in both yields a null entry.
    if (docFreq == 0) {
      stats = null;
    } else {
      // The term's text is re-encoded as UTF-8 bytes for the statistics.
      stats = new TermStatistics(new BytesRef(fieldAndText.text()), docFreq, totalTermFreq);
    }

    return new StatsCache.CachedTermStatistics(stats);
  }

  private Map<String, CollectionStatistics> collectionStatistics(
      CachedIndexSearcher[] searchers,
      Set<String> fields,
      GlobalContext context,
      HttpExchange exchange)
      throws IOException {
    Map<String, CollectionStatistics> stats = new HashMap<>(fields.size());
    for (String field : fields) {
      if (!stats.containsKey(field)) {
        stats.put(field, collectionStatistics(searchers, field, context, exchange));
      }
    }
    return stats;
  }

  private CollectionStatistics collectionStatistics(
      CachedIndexSearcher[] searchers,
      String field,
      GlobalContext context,
      HttpExchange exchange)
      throws IOException {
    long maxDoc = 0;
    long docCount = 0;
    long sumTotalTermFreq = 0;
    long sumDocFreq = 0;

    for (CachedIndexSearcher searcher : searchers) {
      CollectionStatistics s;
      // With stats caching on, each file's statistics go through the context; otherwise they are
      // read straight from the searcher.
      if (JLucene.shouldCacheStats(exchange)) {
        s = context.getCollectionStatistics(searcher, field);
      } else {
        s = searcher.collectionStatistics(field);
      }

      // A null means the field has no statistics in this file, so it adds nothing to the sums.
      if (s != null) {
        maxDoc += s.maxDoc();
        docCount += s.docCount();
        sumTotalTermFreq += s.sumTotalTermFreq();
        sumDocFreq += s.sumDocFreq();
      }
    }

    // Null when no file has the field, since CollectionStatistics rejects a zero maxDoc.
    if (maxDoc == 0) {
      return null;
    }

    return new CollectionStatistics(field, maxDoc, docCount, sumTotalTermFreq, sumDocFreq);
  }

  private Map<Term, TermStatistics> termStatistics(
      CachedIndexSearcher[] searchers,
      Set<Term> terms,
      GlobalContext context,
      HttpExchange exchange)
      throws IOException {
    Map<Term, TermStatistics> stats = new HashMap<>(terms.size());
    for (Term term : terms) {
      if (!stats.containsKey(term)) {
        stats.put(term, termStatistics(searchers, term, context, exchange));
      }
    }
    return stats;
  }

  private TermStatistics termStatistics(
      CachedIndexSearcher[] searchers, Term fieldAndText, GlobalContext context, HttpExchange exchange)
      throws IOException {
    long docFreq = 0;
    long totalTermFreq = 0;
    for (CachedIndexSearcher searcher : searchers) {
      if (JLucene.shouldCacheStats(exchange)) {

        TermStatistics s = context.getTermStatistics(searcher, fieldAndText);

        if (s != null) {
          docFreq += s.docFreq();
          totalTermFreq += s.totalTermFreq();
        }
      } else {

        // Builds term states with statistics, giving the term's docFreq and totalTermFreq across
        // this searcher's index.
        TermStates states = TermStates.build(searcher, fieldAndText, true);
        // Files without the term are skipped because termStatistics rejects a zero docFreq.
        if (states.docFreq() > 0) {
          TermStatistics s = searcher.termStatistics(fieldAndText, states.docFreq(), states.totalTermFreq());
          docFreq += s.docFreq();
          totalTermFreq += s.totalTermFreq();
        }
      }
    }

    // Sums across files, e.g. docFreq 2 and 4 give 6; a term found nowhere maps to null.
    return docFreq == 0
        ? null
        : new TermStatistics(new BytesRef(fieldAndText.text()), docFreq, totalTermFreq);
  }

  private static void writeResponse(
      HttpExchange exchange,
      Map<String, CollectionStatistics> cStats,
      Map<Term, TermStatistics> tStats)
      throws IOException {
    LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
    // Written as RowdatStats, the type SearchWithStats and AggregateStats read back from request
    // channels.
    new RowdatStats(cStats, tStats).write(out);
    out.flush();
  }
}
