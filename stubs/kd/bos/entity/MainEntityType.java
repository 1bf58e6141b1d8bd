// Stand-in for the platform (absent here): the main entity type, giving all its entries and fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType extends EntityType {

    private String mainOrg;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    /** This type and every entry below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    /** Every non-collection property of this type and its entries, by name (ignoring case). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof ICollectionProperty)) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                IDataEntityType item = ((ICollectionProperty) p).getItemType();
                if (item instanceof EntityType) {
                    collectEntities((EntityType) item, entities);
                }
            }
        }
    }
}
