/*
 * Shared-center view: status, schema number and all decisions flattened across areas through
 * Schema.getAllDecisions, each in the PC view's map shape.
 */
package kd.data.idi.dataconverter;

import java.util.HashMap;
import java.util.Map;

import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * 共享中心结果：检查项平铺为一个列表
 */
public class IDISchemaResultSSCDataConverter {

    public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", schemaResult.getStatus());
        if (schema != null) {
            result.put("number", schema.getNumber());
            result.put("decisions",
                IDISchemaResultPCDataConvert.convertDecisions(schema.getAllDecisions(), schemaResult));
        }
        return result;
    }
}
