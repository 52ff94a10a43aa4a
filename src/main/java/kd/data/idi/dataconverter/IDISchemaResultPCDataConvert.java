/*
 * Builds the PC view nested as schema, areas, decisions; convertDecisions produces the
 * per-decision maps and is reused by the shared-center converter.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * PC 端结果：方案、区域及各检查项的状态和提示
 */
public class IDISchemaResultPCDataConvert {

    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", schemaResult.getStatus());
        // With no schema, as in noschema, only status is returned.
        if (schema == null) {
            return result;
        }
        result.put("number", schema.getNumber());
        result.put("name", schema.getName());
        List<Map<String, Object>> areas = new ArrayList<>();
        // A schema without areas still gets an empty areas list.
        if (schema.getArea() != null) {
            for (Area area : schema.getArea()) {
                Map<String, Object> areaMap = new HashMap<>();
                areaMap.put("pk", area.getPk());
                areaMap.put("name", area.getName());
                areaMap.put("decisions", convertDecisions(area.getDecision(), schemaResult));
                areas.add(areaMap);
            }
        }
        result.put("areas", areas);
        return result;
    }

    /**
     * Each map holds pk, name, status and the raw message, which is null while running, "" on pass
     * and the hit keywords on fail; a null list gives an empty result. Package-private so
     * IDISchemaResultSSCDataConverter can reuse it.
     */
    static List<Map<String, Object>> convertDecisions(List<Decision> decisions, SchemaResult schemaResult) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (decisions != null) {
            for (Decision decision : decisions) {
                Map<String, Object> decisionMap = new HashMap<>();
                decisionMap.put("pk", decision.getPk());
                decisionMap.put("name", decision.getName());
                decisionMap.put("status", schemaResult.getDecisionStatus(decision.getPk()));
                decisionMap.put("message", schemaResult.getDecisionResult().get(decision.getPk()));
                result.add(decisionMap);
            }
        }
        return result;
    }
}
