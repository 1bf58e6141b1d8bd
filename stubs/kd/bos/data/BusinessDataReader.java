// Stand-in for the platform (absent here): reads stored rows of an entity by their keys.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

public class BusinessDataReader {

    /** Stored rows whose key equals one of the ids (compared as text), keyed by the id given. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, MainEntityType type) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object id : ids) {
            for (DynamicObject row : DataStore.rows(type.getName())) {
                if (id != null && String.valueOf(id).equals(String.valueOf(row.getPkValue()))) {
                    result.put(id, row);
                    break;
                }
            }
        }
        return result;
    }
}
