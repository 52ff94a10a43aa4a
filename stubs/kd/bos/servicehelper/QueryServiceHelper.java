// 平台替身：按点号路径查询内存对象仓库
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, selectFields, filters)) {
            Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String field : selectFields.split(",")) {
                values.put(field.trim(), QFilter.valueOf(obj, field.trim()));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
