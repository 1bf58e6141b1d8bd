// Stand-in for the platform (absent here): lists the filterable fields of an entity (head, then entries).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {

    /** Head fields by name; entry fields as "entry.field" unless only main entity fields are asked. */
    public static List<FilterField> getFilterFields(GetFilterFieldsParameter parameter) {
        List<FilterField> fields = new ArrayList<>();
        collect(parameter.getEntityType(), "", !parameter.isOnlyMainEntityField(), fields);
        return fields;
    }

    private static void collect(IDataEntityType type, String prefix, boolean withEntries, List<FilterField> fields) {
        String pkName = type.getPrimaryKey().getName();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                if (withEntries && ((ICollectionProperty) p).getItemType() != null) {
                    collect(((ICollectionProperty) p).getItemType(), prefix + p.getName() + ".", true, fields);
                }
            } else if (!p.getName().equalsIgnoreCase(pkName)) {
                fields.add(new FilterField(prefix + p.getName(), p));
            }
        }
    }
}
