// 平台替身：保存到内存中的对象仓库（按实体名、主键）
package kd.bos.servicehelper.operation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new LinkedHashMap<>();

    public static synchronized void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            STORE.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(obj.getPkValue(), obj);
        }
    }

    public static synchronized Collection<DynamicObject> saved(String entity) {
        return STORE.getOrDefault(entity, new LinkedHashMap<>()).values();
    }
}
