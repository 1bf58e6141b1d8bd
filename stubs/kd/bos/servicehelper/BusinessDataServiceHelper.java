// Stand-in for the platform (absent here): loads stored rows of the in-memory store that match the filters.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Reads rows from the in-memory store rather than the database, and the load and loadFromCache
 * overloads ignore selectFields, so each returned row keeps all of its stored fields, whereas the
 * platform loads only the selected ones.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return find(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : find(entity, filters, null)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    /** Rows by pk, in the order of the given pks; pks without a row are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pkIds) {
            DynamicObject row = byPk(type.getName(), pk);
            if (row != null) {
                map.put(row.getPkValue(), row);
            }
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return byPk(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = find(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    static DynamicObject byPk(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        for (DynamicObject row : DataStore.rows(entity)) {
            if (String.valueOf(pk).equals(String.valueOf(row.getPkValue()))) {
                return row;
            }
        }
        return null;
    }

    /** Stored rows meeting every non-null filter, sorted by "field [asc|desc], ..." when given. */
    static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(DataStore.rows(entity))) {
            if (matches(row, filters)) {
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                String field = words[0];
                Comparator<DynamicObject> c = (a, b) -> compare(a.get(field), b.get(field));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            if (order != null) {
                result.sort(order);
            }
        }
        return result;
    }

    static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
