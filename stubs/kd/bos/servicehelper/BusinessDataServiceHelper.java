// 平台替身：从内存对象仓库读取
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return SaveServiceHelper.saved(entity).stream().filter(obj -> QFilter.testAll(filters, obj))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return load(type.getName(), pks);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objs = load(entity, new Object[]{pk});
        if (objs.length == 0) {
            throw new IllegalArgumentException(entity + " " + pk + " does not exist");
        }
        return objs[0];
    }

    private static DynamicObject[] load(String entity, Object[] pks) {
        return SaveServiceHelper.saved(entity).stream()
                .filter(obj -> Arrays.asList(pks).contains(obj.getPkValue())).toArray(DynamicObject[]::new);
    }
}
