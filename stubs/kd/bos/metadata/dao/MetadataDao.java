// Stand-in for the platform (absent here): form metadata read from the stored rows of "bos_formmeta" (id, number, name, bizappid, entityid).
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.DataStore;

public class MetadataDao {

    public static final String ENTITY = "bos_formmeta";

    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject row = find("number", number);
        return row == null ? null : row.getString("id");
    }

    public static String getNumberById(Object id) {
        DynamicObject row = find("id", id);
        return row == null ? null : row.getString("number");
    }

    /** The form of the id; a form without an entity id is its own entity. */
    public static FormMetadata readMeta(String id, MetaCategory category) {
        DynamicObject row = find("id", id);
        if (row == null) {
            return null;
        }
        String entityId = row.getString("entityid");
        return new FormMetadata(row.getString("name"), row.getString("bizappid"),
            StringUtils.isBlank(entityId) ? row.getString("id") : entityId);
    }

    private static DynamicObject find(String field, Object value) {
        if (value == null) {
            return null;
        }
        for (DynamicObject row : DataStore.rows(ENTITY)) {
            if (String.valueOf(value).equals(row.getString(field))) {
                return row;
            }
        }
        return null;
    }
}
