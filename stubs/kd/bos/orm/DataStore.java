// Stand-in for the platform (absent here): the in-memory table of stored rows per entity (stand-in only class).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class DataStore {

    private static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();

    /** The live list of rows of the entity (name compared ignoring case). */
    public static List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
    }

    /** Inserts the row, or replaces the stored row with the same pk; a row without pk gets a new id. */
    public static synchronized void save(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
            pk = DB.genLongId(obj.getDynamicObjectType().getName());
            obj.set(obj.getDynamicObjectType().getPrimaryKey().getName(), pk);
        }
        List<DynamicObject> rows = rows(obj.getDynamicObjectType().getName());
        for (int i = 0; i < rows.size(); i++) {
            if (Objects.equals(String.valueOf(rows.get(i).getPkValue()), String.valueOf(pk))) {
                rows.set(i, obj);
                return;
            }
        }
        rows.add(obj);
    }

    public static void clear() {
        TABLES.clear();
    }
}
