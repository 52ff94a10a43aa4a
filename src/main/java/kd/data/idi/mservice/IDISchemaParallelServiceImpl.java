/*
 * Builds the JSON view of a schema run against a bill for one page, using the PC converter and
 * adding a "parallel" flag and an "end" flag. The three executeSchema variants differ only in how
 * SchemaSearcher picks the schema, and each passes that choice as a function into
 * executeSchemaCore. If a run for the same schema, bill id, bill type and page is already in
 * progress, its current state is read back rather than starting another executor.
 * querySchemaResult only reads the stored state and never starts a run.
 */
package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.engine.SchemaParallelExecutor;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.Pair;
import kd.data.idi.util.SchemaExeResultHelper;

public class IDISchemaParallelServiceImpl implements IDISchemaParallelService {

    /**
     * Keys added to every returned map: "parallel" is always true in this class, and "end" tells
     * whether the run has finished.
     */
    private final static String Parallel_key = "parallel";
    private final static String End_key = "end";


    @Override
    public String executeSchema(DynamicObject bizObj, String pageId) {
        return executeSchemaCore(schemaSearcher -> schemaSearcher.match(bizObj), bizObj, pageId);
    }

    @Override
    public String executeSchema(DynamicObject bizObj, String schemaNumber, String pageId) {
        return executeSchemaCore(schemaSearcher -> schemaSearcher.match(bizObj, schemaNumber), bizObj, pageId);
    }

    @Override
    public String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers, String pageId) {
        return executeSchemaCore(schemaSearcher -> schemaSearcher.match(bizObj, schemaNumbers), bizObj, pageId);
    }

    /**
     * The function only chooses the schema. When it finds none, result[0] stays as the searcher
     * returned it and end stays false.
     */
    private String executeSchemaCore(Function<SchemaSearcher, Object[]> searcherFunction, DynamicObject bizObj, String pageId) {
        SchemaSearcher ss = new SchemaSearcher();
        // Object[]{SchemaResult schemaResult, Schema schema};
        Object[] result = searcherFunction.apply(ss);
        Schema schema = (Schema)result[1];
        boolean end = false;
        if (schema != null) {
            String billType = bizObj.getDataEntityType().getName();
            // 先查询正在执行中的结果，如果正在执行中，则返回结果
            long billId = (Long)bizObj.getPkValue();
            // Checking first avoids starting a second parallel run for the same bill and page. The
            // pair's value is the finished flag reported back as "end".
            if (SchemaExeResultHelper.isRunning(schema, billId, billType, pageId)) {
                Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.build(schema, billId, billType, pageId);
                end = queryResult.getValue();
                result[0] = queryResult.getKey();
            } else {
                // A freshly started run leaves end false, so the first response never reports
                // completion.
                result[0] = new SchemaParallelExecutor().execute(schema, billType, billId, pageId);
            }
        }
        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        htmlMap.put(Parallel_key, true);
        htmlMap.put(End_key, end);
        return IDIJSONUtils.toJsonString(htmlMap);
    }

    @Override
    public String querySchemaResult(DynamicObject bizObj, String pageId) {
        SchemaSearcher schemaSearch = new SchemaSearcher();
        // Object[]{SchemaResult schemaResult, Schema schema};
        Object[] result = schemaSearch.match(bizObj);
        Schema schema = (Schema)result[1];
        boolean end = false;
        if (schema != null) {
            String billType = bizObj.getDataEntityType().getName();
            // 查询当前的执行结果
            Pair<SchemaResult, Boolean> queryResult = SchemaExeResultHelper.build(schema, (long)bizObj.getPkValue(), billType, pageId);
            end = queryResult.getValue();
            result[0] = queryResult.getKey();
        }
        SchemaResult schemaResult = (SchemaResult) result[0];
        IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
        Map<String, Object> htmlMap = converter.convertObject(schemaResult, schema);
        htmlMap.put(Parallel_key, true);
        htmlMap.put(End_key, end);
        return IDIJSONUtils.toJsonString(htmlMap);
    }
}
