/*
 * Outcome of one schema run, shared between the executors that fill it and the converters that
 * render it.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 方案执行结果：状态，及检查项 pk 对应的提示（空为通过，未在其中为未执行完）
 */
public class SchemaResult {
    private String status;
    /**
     * Final and filled in place: executors put pk to message, where "" means pass and an absent
     * key means still running.
     */
    private final Map<String, String> decisionResult = new HashMap<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, String> getDecisionResult() {
        return decisionResult;
    }

    /**
     * 检查项状态：running 未执行完，fail 有提示，否则 pass
     */
    public String getDecisionStatus(String pk) {
        // With {"d1":"招待,烟酒","d2":""}, d1 gives fail, d2 gives pass and an unlisted d3 gives
        // running.
        if (!decisionResult.containsKey(pk)) {
            return "running";
        }
        return decisionResult.get(pk).isEmpty() ? "pass" : "fail";
    }

    /**
     * 全部检查项执行完后的方案状态
     */
    public void finish() {
        // allMatch on an empty map is true, so a schema without decisions finishes as pass; keys
        // not yet put do not count.
        status = decisionResult.values().stream().allMatch(String::isEmpty) ? "pass" : "fail";
    }
}
