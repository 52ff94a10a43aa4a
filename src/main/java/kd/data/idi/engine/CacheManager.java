/*
 * Process-wide map of result JSON keyed by entity type and bill id joined with "_", such as
 * er_dailyreimbursebill_1001; put overwrites.
 */
package kd.data.idi.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单据的方案执行结果缓存
 */
public class CacheManager {
    /**
     * Concurrent map, so puts and gets can come from different threads; it has no eviction.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static void put(String billEntityType, String billId, String json) {
        CACHE.put(billEntityType + "_" + billId, json);
    }

    public static String get(String billEntityType, String billId) {
        return CACHE.get(billEntityType + "_" + billId);
    }
}
