/*
 * Finds enabled schemas for a bill's entity type and picks one, returning either a noschema result
 * or the chosen schema.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 按单据类型匹配启用的决策方案
 */
public class SchemaSearcher {

    public List<Schema> matchAll(DynamicObject bizObj) {
        // For a reimbursement bill this matches IDI001 and IDI002, but not the disabled IDI000.
        QFilter[] filters = {new QFilter("enable", "=", "1"),
            new QFilter("sourceentitynumber.id", "=", bizObj.getDataEntityType().getName())};
        List<Schema> schemaList = new ArrayList<>();
        for (DynamicObject schemaObj : BusinessDataServiceHelper.load("idi_schema", "id,number,name,rule_tag", filters)) {
            // Records whose rule_tag does not parse are skipped.
            Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
            if (schema != null) {
                schema.setNumber(schemaObj.getString("number"));
                schema.setName(schemaObj.getString("name"));
                schemaList.add(schema);
            }
        }
        // Sorting by number makes first return the lowest, such as IDI001 before IDI002.
        schemaList.sort(Comparator.comparing(Schema::getNumber));
        return schemaList;
    }

    public Object[] match(DynamicObject bizObj) {
        return first(matchAll(bizObj));
    }

    public Object[] match(DynamicObject bizObj, String schemaNumber) {
        return first(matchAll(bizObj).stream().filter(s -> s.getNumber().equals(schemaNumber)).toList());
    }

    public Object[] match(DynamicObject bizObj, List<String> schemaNumbers) {
        // An empty number list keeps every matched schema.
        return first(matchAll(bizObj).stream()
                .filter(s -> schemaNumbers.isEmpty() || schemaNumbers.contains(s.getNumber())).toList());
    }

    /**
     * 单据控制优先匹配有控制的方案
     */
    public Object[] billControlMatch(DynamicObject bizObj) {
        List<Schema> schemaList = matchAll(bizObj);
        // Controlling schemas win; with none, every matched schema is eligible.
        List<Schema> controlList = schemaList.stream().filter(Schema::hasControl).toList();
        return first(controlList.isEmpty() ? schemaList : controlList);
    }

    /**
     * Returns {result, null} with status noschema when nothing matches, otherwise {null, schema};
     * callers tell the cases apart by which slot is null.
     */
    private Object[] first(List<Schema> schemaList) {
        if (schemaList.isEmpty()) {
            SchemaResult schemaResult = new SchemaResult();
            schemaResult.setStatus("noschema");
            return new Object[]{schemaResult, null};
        }
        return new Object[]{null, schemaList.get(0)};
    }
}
