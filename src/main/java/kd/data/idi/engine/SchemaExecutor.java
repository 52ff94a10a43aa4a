/*
 * Runs every decision of a schema on one bill in turn and gathers the messages into a
 * SchemaResult.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.Decision;
import kd.data.idi.data.KeywordConfigItem;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;

/**
 * 执行决策方案的各检查项
 */
public class SchemaExecutor {

    /**
     * Loads the bill by id, then builds the context as the overload below does.
     */
    public SchemaContext buildContext(Schema schema, String billType, long billId) {
        return buildContext(schema, billType, BusinessDataServiceHelper.loadSingle(billId, billType));
    }

    public SchemaContext buildContext(Schema schema, String billType, DynamicObject bill) {
        return new SchemaContext(billType, bill.getPkValue(), bill);
    }

    /**
     * Runs against the bill object passed in.
     */
    public SchemaResult execute(Schema schema, String billType, long billId, DynamicObject bill) {
        return executeSchema(schema, buildContext(schema, billType, bill));
    }

    public SchemaResult executeSchema(Schema schema, SchemaContext context) {
        SchemaResult schemaResult = new SchemaResult();
        // A pk shared by two decisions is overwritten by the later one.
        for (Decision decision : schema.getAllDecisions()) {
            schemaResult.getDecisionResult().put(decision.getPk(), checkDecision(decision, context.getBill()));
        }
        // Called only after every decision is put, so the status reflects all of them.
        schemaResult.finish();
        return schemaResult;
    }

    /**
     * 检查项：单据文本中出现的关键词，逗号分隔；空为通过
     */
    public static String checkDecision(Decision decision, DynamicObject bill) {
        // Keeps hit keywords in first-hit order.
        List<String> found = new ArrayList<>();
        if (decision.getKeywordConfig() != null && decision.getKeywordConfig().getItems() != null) {
            for (KeywordConfigItem item : decision.getKeywordConfig().getItems()) {
                if (item == null || item.getKeywords() == null) {
                    continue;
                }
                for (String keyword : item.getKeywords()) {
                    // A keyword hits when any String-valued property of the bill contains it as a
                    // substring; other property types are ignored.
                    boolean hit = bill.getDataEntityType().getProperties().stream()
                            .anyMatch(p -> bill.get(p) instanceof String && ((String) bill.get(p)).contains(keyword));
                    // A keyword listed twice is reported once.
                    if (hit && !found.contains(keyword)) {
                        found.add(keyword);
                    }
                }
            }
        }
        // SCHEMA_CONTROL's d1 on "业务招待烟酒费用" gives "招待,烟酒"; no hits gives "", which counts as pass.
        return String.join(",", found);
    }
}
