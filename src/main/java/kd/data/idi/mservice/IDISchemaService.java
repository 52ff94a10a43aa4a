/*
 * Schema service contract: every method takes a business bill and returns a String, and the
 * overloads differ by how schemas are chosen (one number, a number list, none) or by extra inputs
 * such as a mobile refresh flag and courier parameters keyed by name.
 */
package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.engine.courier.service.CourierParam;

/**
 * 决策方案微服务
 */
public interface IDISchemaService {

    String findMatchSchema(DynamicObject bizObj);

    String executeSchema(DynamicObject bizObj);

    String executeSchema(DynamicObject bizObj, String schemaNumber);

    String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers);

    String executeSchemaByList(DynamicObject bizObj);

    String executeSchemaNativeByList(DynamicObject bizObj, List<String> schemaNumbers);

    String executeSchemaMobile(DynamicObject bizObj, List<String> schemaNumbers, boolean isRefresh);

    String getSchemaSummary(DynamicObject bizObj, List<String> schemaNumbers);

    String executeSchemaCourier(DynamicObject bizObj, String schemaNumber, Map<String, CourierParam> courierParam);

    String executeSchemaByListExt(DynamicObject bizObj, List<String> schemaNumbers);

    /**
     * The example calls it for both bill types and prints the string it returns.
     */
    String billControl(DynamicObject bizObj);
}
