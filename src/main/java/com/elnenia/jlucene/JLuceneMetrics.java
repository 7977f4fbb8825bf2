/*
 * Collects per-function request counters on top of the base server metrics and merges them with
 * the index searcher cache snapshot into the JSON that the base class produces. Each increment
 * method goes through get, which creates a function's counter set on first use. Because the sets
 * live in a concurrent map, different functions can be updated from several threads without a
 * shared lock. toJSON parses the base output, then adds an indexSearcherCache object and a
 * functions object keyed by function name, and serializes the result again.
 */
package com.elnenia.jlucene;

import com.elnenia.mcs.Metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Adds the index searcher cache figures and per-function counters to the server metrics.
 */
public class JLuceneMetrics extends Metrics {
    // Replaced with a fresh snapshot by JLucene.updateMetrics before each toJSON.
    public CacheMetrics indexSearcherCacheStats = new CacheMetrics();

    /**
     * Keyed by function name; computeIfAbsent creates at most one FunctionMetrics per name, even
     * when two threads record a function's first request at the same time.
     */
    private final Map<String, FunctionMetrics> functionMetrics = new ConcurrentHashMap<>();

    private FunctionMetrics get(String function) {
        // A URI without a path gives a null name; its counters go under "".
        return functionMetrics.computeIfAbsent(function == null ? "" : function, k -> new FunctionMetrics());
    }

    @Override
    public void incrementRequests(String function, long readCount, long waitDuration) {
        // Looked up once, so all three figures of this request land in the same counter set.
        FunctionMetrics fm = get(function);
        fm.incrementRequests();
        fm.incrementReadCount(readCount);
        fm.incrementWaitDuration(waitDuration);
    }

    @Override
    public void incrementFunctionDuration(String function, long duration) {
        get(function).incrementFunctionDuration(duration);
    }

    @Override
    public void incrementCompleted(String function) {
        get(function).incrementCompleted();
    }

    @Override
    public void incrementErrors(String function) {
        get(function).incrementErrors();
    }

    @Override
    public void incrementExecuteDuration(String function, long duration) {
        get(function).incrementExecuteDuration(duration);
    }

    @Override
    public String toJSON(int activeThreads, int activeControlThreads) throws Exception {
        // Parsing the base output keeps its fields as they are, with the extra objects added
        // beside them.
        JSONObject json = new JSONObject(super.toJSON(activeThreads, activeControlThreads));

        // Read into a local once, so every figure below comes from the same snapshot even if the
        // field is replaced during serialization.
        CacheMetrics cache = indexSearcherCacheStats;
        JSONObject cacheJson = new JSONObject();
        cacheJson.put("requestCount", cache.requestCount);
        cacheJson.put("hitCount", cache.hitCount);
        cacheJson.put("hitRate", cache.hitRate);
        cacheJson.put("loadCount", cache.loadCount);
        cacheJson.put("missCount", cache.missCount);
        cacheJson.put("missRate", cache.missRate);
        cacheJson.put("evictionCount", cache.evictionCount);
        cacheJson.put("indexFilesInMemorySize", cache.indexFilesInMemorySize);
        cacheJson.put("indexFilesTempFileSize", cache.indexFilesTempFileSize);
        json.put("indexSearcherCache", cacheJson);

        JSONObject functions = new JSONObject();
        // Iterating the concurrent map takes no lock, and each counter is read separately, so the
        // figures of one function need not come from the same instant.
        functionMetrics.forEach((name, fm) -> {
            JSONObject f = new JSONObject();
            f.put("requests", fm.requests.get());
            f.put("completed", fm.completed.get());
            f.put("errors", fm.errors.get());
            f.put("readCount", fm.readCount.get());
            f.put("waitDuration", fm.waitDuration.get());
            f.put("functionDuration", fm.functionDuration.get());
            f.put("executeDuration", fm.executeDuration.get());
            functions.put(name, f);
        });
        json.put("functions", functions);
        return json.toString();
    }
}
