/*
 * Starts the server and passes a shared GlobalContext to each request. init removes leftover temp
 * files, builds the context and route aliases, and forces some Lucene classes to initialize.
 * preHandle stores the context and the request's two caching flags as exchange attributes, which
 * the static getters read back inside handlers. onSelect periodically cleans both caches, and
 * updateMetrics copies the searcher cache figures into the metrics object.
 */
package com.elnenia.jlucene;

import com.elnenia.mcs.HttpExchangeImpl;
import com.elnenia.mcs.Metrics;
import com.elnenia.mcs.S2Request;
import com.elnenia.mcs.Server;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.management.ManagementFactory;

import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.SegmentReader;

import picocli.CommandLine;

@CommandLine.Command(name = "JLucene", version = "0.0.2", mixinStandardHelpOptions = true)
public class JLucene extends Server {
    public static final String ID_NAME = "_id";
    public static final String shouldCacheIndexKey = "shouldCacheIndex";
    public static final String shouldCacheStatsKey = "shouldCacheStats";
    protected static final String globalContextKey = "globalContextKey";

    GlobalContext globalContext;
    JLuceneMetrics metrics = new JLuceneMetrics();

    public static void main(String[] args) throws Exception {
        JLucene jlucene = new JLucene();
        jlucene.addEnvironmentAlias("S2_MCS_MAX_CONN", "S2_JLUCENE_MAX_CONN");
        jlucene.addEnvironmentAlias("S2_MCS_MAX_IDLE", "S2_JLUCENE_MAX_IDLE");
        jlucene.addEnvironmentAlias("S2_MCS_SENTINEL_DURATION", "S2_JLUCENE_SENTINEL_DURATION");
        jlucene.addEnvironmentAlias("S2_MCS_AUTH_TOKEN", "S2_JLUCENE_AUTH_TOKEN");
        // The value startServer returns becomes the process exit status.
        System.exit(Server.startServer(jlucene, args));
    }

    @Override
    public void init() throws Exception {
        // Runs before GlobalContext and its caches are built.
        cleanUpStaleTempFiles();

        globalContext = new GlobalContext(getFileHandler(), logger, isTest);
        addRouteAlias("metrics", "jlucene_metrics");
        addRouteAlias("shutdown", "jlucene_shutdown");

        try {
            // ensureInitialized runs each class's static initialization now, at startup, instead
            // of at its first use.
            MethodHandles.lookup().ensureInitialized(ConcurrentMergeScheduler.class);
            MethodHandles.lookup().ensureInitialized(SegmentReader.class);
            MethodHandles.lookup().ensureInitialized(IndexWriter.class);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getHandlerPackageNames() {
        return new String[]{"com.elnenia.jlucene.handlers", "com.elnenia.jlucene.handlers.test"};
    }

    @Override
    public Metrics createMetrics() {
        return metrics;
    }

    @Override
    public void updateMetrics() {
        metrics.indexSearcherCacheStats = globalContext.getCacheMetrics();
    }

    @Override
    public void onSelect() {
        long now = System.currentTimeMillis();
        // Cleans at most once per cache-clean duration: with the last clean at 1000 ms, a duration
        // of 500 and now at 1600, 600 >= 500, so both caches are cleaned and the timestamp moves
        // to 1600.
        if ((now - globalContext.getLastCacheClean()) >= globalContext.getCacheCleanDuration()) {
            globalContext.setLastCacheClean(now);
            globalContext.indexSearcherCache.cleanUp();
            globalContext.statsCache.cleanUp();
        }
    }

    @Override
    public void preHandle(S2Request request, String functionName, HttpExchangeImpl exchange) {
        // The cast holds because createRequest returns a JLuceneRequest.
        JLuceneRequest jLuceneRequest = (JLuceneRequest)request;
        exchange.setAttribute(globalContextKey, globalContext);
        exchange.setAttribute(shouldCacheIndexKey, jLuceneRequest.shouldCacheIndex());
        exchange.setAttribute(shouldCacheStatsKey, jLuceneRequest.shouldCacheStats());
    }

    @Override
    public S2Request createRequest() {
        return new JLuceneRequest();
    }

    public static GlobalContext getGlobalContext(HttpExchange exchange) {
        return (GlobalContext)exchange.getAttribute(globalContextKey);
    }

    public static boolean shouldCacheIndex(HttpExchange exchange) {
        // Requires preHandle to have set the attribute; unboxing a missing one throws
        // NullPointerException.
        return (boolean) exchange.getAttribute(shouldCacheIndexKey);
    }

    public static boolean shouldCacheStats(HttpExchange exchange) {
        return (boolean) exchange.getAttribute(shouldCacheStatsKey);
    }

    private void cleanUpStaleTempFiles() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        if (tmpDir == null) {
            return;
        }

        File dir = new File(tmpDir);
        // Matches the prefix and suffix IndexSearcherCache passes to File.createTempFile;
        // listFiles returns null when the directory cannot be listed.
        File[] staleFiles = dir.listFiles((d, name) -> name.startsWith("jlucene-") && name.endsWith(".tmp"));

        if (staleFiles == null) {
            return;
        }

        long jvmStartTime = 0;
        if (isTest) {
            // Start time in epoch milliseconds, the same unit lastModified uses.
            jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        }

        for (File f : staleFiles) {
            // In test mode only files left over from before this JVM started are removed
            if (isTest && f.lastModified() >= jvmStartTime) {
                continue;
            }

            // Outside test mode every matching file is deleted, whatever its age.
            if (f.delete()) {
                logger.info("Cleaned up stale temp file: " + f.getName());
            } else {
                logger.severe("Failed to delete stale temp file: " + f.getName());
            }
        }
    }
}
