// Stand-in for the platform (absent here): a list of rows of one DynamicObjectType.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType dynamicObjectType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
    }

    /** The item type given, or else the type of the first row. */
    public DynamicObjectType getDynamicObjectType() {
        if (dynamicObjectType == null && !isEmpty() && get(0) != null) {
            return get(0).getDynamicObjectType();
        }
        return dynamicObjectType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }
}
