/*
 * Builds the mobile card view: one header row with the schema name and a summary, then one body
 * row per decision across all areas.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.data.idi.data.Decision;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.TextItemModel;

/**
 * 移动端结果：表头为方案名与汇总，表体每个检查项一行
 */
public class IDISchemaResultMobileDataConvert {

    /**
     * status and headerList are put before the null check, so a schema-less result such as
     * noschema still has an empty headerList and no bodyList.
     */
    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", schemaResult.getStatus());
        List<CardRowModel> headerList = new ArrayList<>(1);
        result.put("headerList", headerList);
        if (schema == null) {
            return result;
        }
        List<CardRowModel> bodyList = new ArrayList<>();
        int failCount = 0;
        for (Decision decision : schema.getAllDecisions()) {
            String message = schemaResult.getDecisionResult().get(decision.getPk());
            // Only fail keeps the decision's message; any other status, running included, shows
            // the localized pass text.
            if ("fail".equals(schemaResult.getDecisionStatus(decision.getPk()))) {
                failCount++;
            } else {
                message = ResManager.loadKDString("通过", "IDISchemaResultMobileDataConvert_1", "data-idi-mservice", new Object[0]);
            }
            bodyList.add(new CardRowModel(new TextItemModel(decision.getName()), new TextItemModel(message)));
        }
        // For IDI001 on bill 1001 this reports 2 checks with 1 abnormal; the header is added after
        // the loop because it needs failCount.
        String summary = ResManager.loadKDString("共%s项检查，%s项异常", "IDISchemaResultMobileDataConvert_0",
            "data-idi-mservice", new Object[]{bodyList.size(), failCount});
        headerList.add(new CardRowModel(new TextItemModel(schema.getName()), new TextItemModel(summary)));
        result.put("bodyList", bodyList);
        return result;
    }
}
