// Stand-in for the platform (absent here): queries the in-memory store, giving rows of the selected fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** One row per match, holding each select field ("a, b.c as x") under its alias or its own name. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String[]> fields = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("(?i)\\s+as\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String name = words.length > 1 ? words[1].trim() : words[0];
            fields.add(new String[] {words[0], name});
            type.addProperty(new DynamicProperty(name, Object.class));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject row : BusinessDataServiceHelper.find(entity, filters, null)) {
            DynamicObject out = new DynamicObject(type);
            for (String[] f : fields) {
                out.set(f[1], row.get(f[0]));
            }
            result.add(out);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !BusinessDataServiceHelper.find(entity, filters, null).isEmpty();
    }

    /** Pks of the matching rows in the given order; top below 0 means all. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.find(entity, filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(row.getPkValue());
        }
        return pks;
    }
}
