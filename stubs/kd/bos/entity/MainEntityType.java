// 平台替身：实体类型，只有名称和属性名
package kd.bos.entity;

import java.util.Arrays;
import java.util.List;

public class MainEntityType {
    private final String name;
    private final List<String> properties;

    public MainEntityType(String name, String... properties) {
        this.name = name;
        this.properties = Arrays.asList(properties);
    }

    public String getName() {
        return name;
    }

    public List<String> getProperties() {
        return properties;
    }

    public String findProperty(String name) {
        return properties.contains(name) ? name : null;
    }
}
