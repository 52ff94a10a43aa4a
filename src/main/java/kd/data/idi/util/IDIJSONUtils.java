/*
 * Converts objects to and from JSON with one shared mapper that reads and writes fields directly.
 */
package kd.data.idi.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具，按字段读写
 */
public class IDIJSONUtils {
    /**
     * Field-only visibility ignores getters and setters, so private fields without setters, such
     * as Area.name, are still filled; unknown JSON keys are ignored rather than failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // Turns the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 不是该类型 JSON 的文本返回 null
     */
    public static <T> T cast(String json, Class<T> clazz) {
        // Text such as "{broken" or JSON of the wrong shape gives null, which callers treat as no
        // schema.
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
