// 平台替身：查询条件，支持 = 与 in
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String compareType;
    private final Object value;

    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType;
        this.value = value;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter filter : filters) {
                Object actual = valueOf(obj, filter.property);
                boolean pass = "in".equalsIgnoreCase(filter.compareType) ? ((Collection<?>) filter.value).contains(actual)
                        : Objects.equals(filter.value, actual);
                if (!pass) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 沿点号路径读取引用对象的属性 */
    public static Object valueOf(DynamicObject obj, String path) {
        Object value = obj;
        for (String name : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(name);
        }
        return value;
    }
}
