/*
 * Finds the schemas that match a business object (a bill), runs one synchronously with
 * SchemaExecutor, and turns the result into JSON for several front ends: PC, SSC, mobile and
 * operation control. SchemaSearcher returns a two-slot array holding the result in slot 0 and the
 * schema in slot 1, and slot 0 is replaced by the executor's output whenever a schema is found.
 * The mobile entry point and getSchemaSummary share a string cache in CacheManager, keyed by bill
 * type and bill id. billControl reloads the bill before matching, and the courier entry point
 * builds its own context so extra parameters can reach the run.
 */
package kd.data.idi.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.dataconverter.IDISchemaResultMobileDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultSSCDataConverter;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.util.IDIJSONUtils;

public class IDISchemaServiceImpl implements IDISchemaService {

    @Override
    public String findMatchSchema(DynamicObject bizObj) {
        // Lists every matching schema as a small map of number and name, without executing any of
        // them; an empty list is serialized when nothing matches.
        SchemaSearcher schemaSearch = new SchemaSearcher();
        List<Schema> schemaList = schemaSearch.matchAll(bizObj);
        List<Map<String, Object>> result = new ArrayList<>(schemaList.size());
        for (Schema schema : schemaList) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("number", schema.getNumber());
            data.put("name", schema.getName());
            result.add(data);
        }
        return IDIJSONUtils.toJsonString(result);
    }

    @Override
    public String executeSchema(DynamicObject bizObj) {
        Object[] result = executeSchemaCore(bizObj);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    @Override
    public String executeSchema(DynamicObject bizObj, String schemaNumber) {
        Object[] result = executeSchemaCore(bizObj, schemaNumber);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    @Override
    public String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers) {
        Object[] result = executeSchemaCore(bizObj, schemaNumbers);
        Schema schema = (Schema)result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    /**
     * The three overloads differ only in the searcher call. Each runs the chosen schema with the
     * in-memory bizObj as well as its key, and returns the searcher's array with slot 0 filled in.
     */
    private Object[] executeSchemaCore(DynamicObject bizObj) {
        SchemaSearcher schemaSearch = new SchemaSearcher();
        // Object[]{SchemaResult schemaResult, Schema schema};
        Object[] result = schemaSearch.match(bizObj);
        Schema schema = (Schema)result[1];
        if (null != schema) {
            String billType = bizObj.getDataEntityType().getName();
            // Casting the Object key to long unboxes a Long, so a null key throws
            // NullPointerException and a non-Long key throws ClassCastException.
            result[0] = new SchemaExecutor().execute(schema, billType, (long)bizObj.getPkValue(), bizObj);
        }
        return result;
    }

    private Object[] executeSchemaCore(DynamicObject bizObj, String schemaNumber) {
        Object[] result = new SchemaSearcher().match(bizObj, schemaNumber);
        Schema schema = (Schema)result[1];
        if (schema != null) {
            String billType = bizObj.getDataEntityType().getName();
            result[0] = new SchemaExecutor().execute(schema, billType, (long)bizObj.getPkValue(), bizObj);
        }
        return result;
    }

    private Object[] executeSchemaCore(DynamicObject bizObj, List<String> schemaNumbers) {
        Object[] result = new SchemaSearcher().match(bizObj, schemaNumbers);
        Schema schema = (Schema)result[1];
        if (schema != null) {
            String billType = bizObj.getDataEntityType().getName();
            result[0] = new SchemaExecutor().execute(schema, billType, (long)bizObj.getPkValue(), bizObj);
        }
        return result;
    }

    @Override
    public String executeSchemaNativeByList(DynamicObject bizObj, List<String> schemaNumbers) {
        Object[] result = executeSchemaCore(bizObj, schemaNumbers);
        Schema schema = (Schema) result[1];
        SchemaResult schemaResult = (SchemaResult) result[0];
        // Same execution path as executeSchemaByList, but the SSC converter shapes the output
        // instead of the PC one.
        IDISchemaResultSSCDataConverter schemaResultSSCDataConverter = new IDISchemaResultSSCDataConverter();
        Map<String, Object> map = schemaResultSSCDataConverter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(map);
    }

    @Override
    public String executeSchemaMobile(DynamicObject bizObj, List<String> schemaNumbers, boolean isRefresh) {
        // The cache key uses the key's string form, so a Long id 42 and a String id "42" share one
        // entry.
        String billId = String.valueOf(bizObj.getPkValue());
        String billEntityType = bizObj.getDataEntityType().getName();
        String resultStr = null;
        // A refresh always recomputes and overwrites the cached JSON. Otherwise a cached non-empty
        // string is returned as is, and a miss or an empty string is recomputed and stored.
        if (isRefresh) {
            Map<String, Object> resultMap = executeSchemaMobileCore(bizObj, schemaNumbers);
            resultStr = IDIJSONUtils.toJsonString(resultMap);
            CacheManager.put(billEntityType, billId, resultStr);
        } else {
            resultStr = CacheManager.get(billEntityType, billId);
            if (StringUtils.isEmpty(resultStr)) {
                Map<String, Object> resultMap = executeSchemaMobileCore(bizObj, schemaNumbers);
                resultStr = IDIJSONUtils.toJsonString(resultMap);
                CacheManager.put(billEntityType, billId, resultStr);
            }
        }
        // Throws NullPointerException with this message only when no JSON string was produced.
        return Objects.requireNonNull(resultStr, "reslut is null");
    }

    private Map<String, Object> executeSchemaMobileCore(DynamicObject bizObj, List<String> schemaNumbers) {
        Object[] result = executeSchemaCore(bizObj, schemaNumbers);
        SchemaResult schemaResult = (SchemaResult) result[0];
        Schema schema = (Schema) result[1];
        IDISchemaResultMobileDataConvert mobileDataConvert = new IDISchemaResultMobileDataConvert();
        return mobileDataConvert.convertObject(schemaResult, schema);
    }

    @Override
    public String getSchemaSummary(DynamicObject bizObj, List<String> schemaNumbers) {
        Object[] result = executeSchemaCore(bizObj, schemaNumbers);
        SchemaResult schemaResult = (SchemaResult) result[0];
        Schema schema = (Schema) result[1];
        IDISchemaResultMobileDataConvert mobileDataConvert = new IDISchemaResultMobileDataConvert();
        Map<String, Object> resultMap = mobileDataConvert.convertObject(schemaResult, schema);
        String resultStr = IDIJSONUtils.toJsonString(resultMap);
        String billId = String.valueOf(bizObj.getPkValue());
        String billEntityType = bizObj.getDataEntityType().getName();
        // Storing the summary's full mobile JSON means a later executeSchemaMobile call without
        // refresh returns this same result instead of running again.
        CacheManager.put(billEntityType, billId, resultStr);
        // 获取当前headerList
        List<CardRowModel> headerList = (List<CardRowModel>)resultMap.get("headerList");
        Map<String, String> summaryMap = new HashMap<>();
        summaryMap.put("status", schemaResult.getStatus());
        String summaryText = "";
        // With no header rows, "content" is an empty string while "status" still comes from the
        // result.
        if (!headerList.isEmpty()) {
            CardRowModel comment = headerList.get(0);
            List<ItemModel> itemModelList = comment.getMainDesc();
            TextItemModel textItemModel = (TextItemModel)itemModelList.get(itemModelList.size() - 1);
            summaryText = textItemModel.getContent();
        }
        summaryMap.put("content", summaryText);
        return IDIJSONUtils.toJsonString(summaryMap);
    }

    @Override
    public String executeSchemaByList(DynamicObject bizObj) {
        // Delegates with an empty list of schema numbers; how an empty list is matched is decided
        // by SchemaSearcher.match.
        return executeSchemaByList(bizObj, new ArrayList<>());
    }

    @Override
    public String executeSchemaCourier(DynamicObject bizObj, String schemaNumber,
        Map<String, CourierParam> courierParam) {
        // Starting from an empty SchemaResult gives the converter a non-null result even when no
        // schema matches.
        SchemaResult schemaResult = new SchemaResult();
        Object[] result = new SchemaSearcher().match(bizObj, schemaNumber);
        Schema schema = (Schema)result[1];
        if (schema != null) {
            String billType = bizObj.getDataEntityType().getName();
            SchemaExecutor executor = new SchemaExecutor();
            // The context is built by hand, rather than through execute, so the courier parameters
            // can be attached before the schema runs.
            SchemaContext context = executor.buildContext(schema, billType, (long)bizObj.getPkValue());
            context.setCourierParam(courierParam);
            schemaResult = executor.executeSchema(schema, context);
        }
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    @Override
    public String executeSchemaByListExt(DynamicObject bizObj, List<String> schemaNumbers) {
        Object[] result = executeSchemaCore(bizObj, schemaNumbers);
        // Serializes the raw two-slot array, result and schema, with no converter applied.
        return IDIJSONUtils.toJsonString(result);
    }

    @Override
    public String billControl(DynamicObject bizObj) {
        // The bill type is read before any reload, so it always comes from the object the caller
        // passed.
        String billType = bizObj.getDataEntityType().getName();

        // 刷新单据
        Object pkValue = bizObj.getPkValue();
        if (pkValue != null) {
            try {
                // The bill is reloaded only for a positive Long key or a non-empty String key, so
                // matching sees the stored data. Any load failure is swallowed and the caller's
                // object is kept.
                if ((pkValue instanceof Long && (Long)pkValue > 0)
                    || (pkValue instanceof String && !String.valueOf(pkValue).isEmpty())) {
                    bizObj = BusinessDataServiceHelper.loadSingle(pkValue, billType);
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // billControlMatch is a separate match method from the one used by the display entry
        // points.
        Object[] result = new SchemaSearcher().billControlMatch(bizObj);
        Schema schema = (Schema)result[1];

        if (null != schema) {
            // A matched schema without control is not run; it yields a result with status
            // "noexecute" so the caller can tell it apart from no match, where slot 0 keeps what
            // the searcher returned.
            if (schema.hasControl()) {
                SchemaExecutor executor = new SchemaExecutor();
                // This context is built from the possibly reloaded object itself rather than from
                // its key alone.
                SchemaContext context = executor.buildContext(schema, billType, bizObj);
                SchemaResult schemaResult = executor.executeSchema(schema, context);
                result[0] = schemaResult;
            } else {
                SchemaResult schemaResult = new SchemaResult();
                schemaResult.setStatus("noexecute");
                result[0] = schemaResult;
            }

        }
        // The operation converter is used here instead of the PC one that the display methods use.
        IDISchemaResultOpDataConvert converter = new IDISchemaResultOpDataConvert();
        Map<String, Object> resultMap = converter.convertObject((SchemaResult)result[0], schema);
        return IDIJSONUtils.toJsonString(resultMap);
    }
}
