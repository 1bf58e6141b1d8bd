// Stand-in for the platform (absent here): JSON (fastjson) and base64 Java-serialization helpers.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        // A row is written as its values by property name.
        CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> {
            DynamicObject row = (DynamicObject) object;
            Map<String, Object> values = new LinkedHashMap<>();
            if (row.getDynamicObjectType() != null) {
                row.getDynamicObjectType().getProperties().forEach(p -> values.put(p.getName(), row.get(p.getName())));
            }
            serializer.write(values);
        });
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return JSON.parseArray(json, cls);
    }

    public static Object deSerializeFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return in.readObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot deserialize base64 value", e);
        }
    }
}
