/*
 * Counts idi_schema records created no later than endTime: total, enabled, distinct source
 * entities of enabled ones, and decisions inside enabled schemas.
 */
package kd.data.idi.data.statistics;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.Schema;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 决策方案数量统计
 */
public class SchemeQuantityStatistics {

    public static Map<String, Integer> getDecisionInfo(Date startTime, Date endTime) {
        int totalCount = 0;
        int enableCount = 0;
        int enableConfigCount = 0;
        Set<Object> sources = new HashSet<>();
        for (DynamicObject schemaObj : BusinessDataServiceHelper.load("idi_schema", "id,enable,sourceentitynumber,rule_tag,createtime", null)) {
            Date createTime = (Date) schemaObj.get("createtime");
            // Records without createtime are skipped; after is strict, so a record created exactly
            // at endTime is counted.
            if (createTime == null || createTime.after(endTime)) {
                continue;
            }
            totalCount++;
            if ("1".equals(schemaObj.getString("enable"))) {
                enableCount++;
                // Counts entity pks once, so the example's enabled IDI001, IDI002 and IDI101 give
                // two sources.
                sources.add(schemaObj.getDynamicObject("sourceentitynumber").getPkValue());
                Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
                // An unparseable rule_tag adds zero; in the example 2 + 1 + 1 gives 4 configured
                // decisions.
                enableConfigCount += schema == null ? 0 : schema.getAllDecisions().size();
            }
        }
        // Sized for the four keys put below.
        Map<String, Integer> info = new HashMap<>(4);
        info.put("totalCount", totalCount);
        info.put("enableCount", enableCount);
        info.put("enableSourceCount", sources.size());
        info.put("enableConfigCount", enableConfigCount);
        return info;
    }
}
