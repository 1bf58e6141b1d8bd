// Stand-in for the platform (absent here): entity metadata kept in memory, registered by the host.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    /** The module's own registry: which class runs for an operation key, and which plugins serve a form id. */
    public static final JSONObject REGISTRY = JSON.parseObject(new Scanner(
        EntityMetadataCache.class.getResourceAsStream("/print-registry.json"), "UTF-8").useDelimiter("\\A").next());

    /** Stand-in only: makes the type known under its name. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName().toLowerCase(Locale.ROOT), type);
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = name == null ? null : TYPES.get(name.toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("Entity metadata not found: " + name);
        }
        return type;
    }

    public static List<Map<String, Object>> getDataEntityOperate(String entityId) {
        getDataEntityType(entityId);
        List<Map<String, Object>> operations = new ArrayList<>();
        REGISTRY.getJSONArray("operations").forEach(op -> operations.add(new HashMap<>((Map<String, Object>) op)));
        return operations;
    }
}
