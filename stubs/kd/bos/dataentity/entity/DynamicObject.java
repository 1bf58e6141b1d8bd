// Stand-in for the platform (absent here): a data row holding values by property name (case-insensitive, with paths).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

    private DynamicObjectType dynamicObjectType;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private IDataEntityProperty property(String name) {
        return dynamicObjectType == null ? null : dynamicObjectType.getProperty(name);
    }

    private boolean holds(String name) {
        return values.containsKey(key(name)) || property(name) != null;
    }

    public boolean containsProperty(String name) {
        return name != null && holds(name);
    }

    /** Own value by name; else "a.b" through the referenced row, "a_id"/"a.id" as its pk. */
    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (holds(name)) {
            return ownValue(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if (holds(head)) {
                Object ref = ownValue(head);
                if (ref instanceof DynamicObject) {
                    return ((DynamicObject) ref).get(rest);
                }
                return "id".equalsIgnoreCase(rest) ? ref : null;
            }
        }
        if (name.length() > 3 && name.toLowerCase(Locale.ROOT).endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (holds(base)) {
                Object ref = ownValue(base);
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
        }
        // A name that is not held, not a dotted path and not an "_id" form gives null in this
        // stub, unlike the platform's DynamicObject, which throws for a property its type does not
        // define.
        return null;
    }

    private Object ownValue(String name) {
        Object v = values.get(key(name));
        if (v == null && property(name) instanceof ICollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        return v;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (!holds(name) && dot > 0) {
            Object ref = values.get(key(name.substring(0, dot)));
            if (ref instanceof DynamicObject) {
                ((DynamicObject) ref).set(name.substring(dot + 1), value);
                return;
            }
        }
        values.put(key(name), convert(name, value));
    }

    /** Whole numbers take the number type the property declares (the pk is a Long unless declared otherwise); text fields take text. */
    private Object convert(String name, Object value) {
        if (!(value instanceof Number) || dynamicObjectType == null) {
            return value;
        }
        IDataEntityProperty p = property(name);
        if (p == null && name.equalsIgnoreCase(dynamicObjectType.getPrimaryKey().getName())) {
            p = dynamicObjectType.getPrimaryKey();
        }
        Class<?> type = p == null ? null : p.getPropertyType();
        Number n = (Number) value;
        if (type == String.class) {
            return n.toString();
        }
        if (type == Long.class || type == long.class) {
            return n.longValue();
        }
        if (type == Integer.class || type == int.class) {
            return n.intValue();
        }
        return type == BigDecimal.class ? new BigDecimal(n.toString()) : value;
    }

    @Override
    public Object getPkValue() {
        return get(dynamicObjectType == null ? "id" : dynamicObjectType.getPrimaryKey().getName());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    private static BigDecimal toNumber(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = new LocaleString();
        if (v != null) {
            ls.setLocaleValue(String.valueOf(v));
        }
        return ls;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The rows under name; an empty collection is created and kept when there are none yet. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(key(name));
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && !holds(name) && get(name) instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) get(name);
        }
        IDataEntityProperty p = property(name);
        DynamicObjectType itemType = p instanceof ICollectionProperty
            && ((ICollectionProperty) p).getItemType() instanceof DynamicObjectType
            ? (DynamicObjectType) ((ICollectionProperty) p).getItemType() : null;
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        if (v instanceof Iterable) {
            for (Object o : (Iterable<?>) v) {
                rows.add((DynamicObject) o);
            }
        }
        values.put(key(name), rows);
        return rows;
    }

    public IDataStorage getDataStorage() {
        return p -> values.get(key(p.getName()));
    }

    @Override
    public String toString() {
        return (dynamicObjectType == null ? "" : dynamicObjectType.getName()) + values;
    }
}
