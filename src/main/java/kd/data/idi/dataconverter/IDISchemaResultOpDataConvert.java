/*
 * Builds the bill-control view: whether to block and which decisions failed.
 */
package kd.data.idi.dataconverter;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.data.idi.data.Decision;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * 单据控制结果：有控制且不通过时拦截，提示不通过的检查项
 */
public class IDISchemaResultOpDataConvert {

    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", schemaResult.getStatus());
        // A null schema leaves only status in the map.
        if (schema != null) {
            // True only for a controlling schema whose status is fail; IDI001 on bill 1001 gives
            // true with message "敏感词检查".
            result.put("control", schema.hasControl() && "fail".equals(schemaResult.getStatus()));
            result.put("message", schema.getAllDecisions().stream()
                .filter(d -> "fail".equals(schemaResult.getDecisionStatus(d.getPk())))
                .map(Decision::getName).collect(Collectors.joining(",")));
        }
        return result;
    }
}
