/*
 * Keeps the progress of parallel schema runs in a Guava cache, with one concurrent map per run
 * keyed by schema number, bill type, bill id and page id. start registers a fresh map and hands it
 * to the caller, who fills it. isRunning and build look the same map up again and compare its size
 * with the schema's decision count to decide whether the run has ended. build copies the map's
 * entries into the decision results of a new SchemaResult. Each put and lookup counts as an
 * access, so regular polling keeps an entry alive.
 */
package kd.data.idi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * 并行执行的进度，按方案编码、单据类型、单据 id 和页面 id 区分；30 分钟未轮询的进度被清除
 */
public class SchemaExeResultHelper {
    private static final Cache<String, Map<String, String>> RUNS =
        CacheBuilder.newBuilder().expireAfterAccess(30, TimeUnit.MINUTES).build();

    /**
     * Joins the parts in the order number, type, id, page, which differs from the parameter order:
     * schema IDI001, bill 1001, type T and page p1 give IDI001_T_1001_p1.
     */
    private static String key(Schema schema, long billId, String billType, String pageId) {
        return schema.getNumber() + "_" + billType + "_" + billId + "_" + pageId;
    }

    /**
     * Replaces any earlier run under the same key with an empty map, and a holder of the old map
     * then writes into a map that no lookup can reach. The map is concurrent because the holder's
     * writes and the pollers' reads can overlap.
     */
    public static Map<String, String> start(Schema schema, long billId, String billType, String pageId) {
        Map<String, String> run = new ConcurrentHashMap<>();
        RUNS.put(key(schema, billId, billType, pageId), run);
        return run;
    }

    public static boolean isRunning(Schema schema, long billId, String billType, String pageId) {
        Map<String, String> run = RUNS.getIfPresent(key(schema, billId, billType, pageId));
        // True only while an entry exists and holds fewer entries than the schema has decisions: 1
        // of 2 is running, while 2 of 2 or a missing entry is not.
        return run != null && run.size() < schema.getAllDecisions().size();
    }

    public static Pair<SchemaResult, Boolean> build(Schema schema, long billId, String billType, String pageId) {
        SchemaResult schemaResult = new SchemaResult();
        Map<String, String> run = RUNS.getIfPresent(key(schema, billId, billType, pageId));
        // No entry, because the run was never started or has expired, reports noexecute with end
        // true, so a poller stops instead of waiting forever.
        if (run == null) {
            schemaResult.setStatus("noexecute");
            return new Pair<>(schemaResult, true);
        }
        // Copies a snapshot of the shared map, so writes made after this line do not change the
        // returned result.
        schemaResult.getDecisionResult().putAll(run);
        // The run counts as ended once the results reach the decision count: with 2 decisions, 2
        // entries call finish, while 1 entry reports running with end false.
        boolean end = schemaResult.getDecisionResult().size() >= schema.getAllDecisions().size();
        if (end) {
            schemaResult.finish();
        } else {
            schemaResult.setStatus("running");
        }
        return new Pair<>(schemaResult, end);
    }
}
