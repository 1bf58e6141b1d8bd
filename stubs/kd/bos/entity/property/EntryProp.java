// Stand-in for the platform (absent here): an entry of a bill (a collection of rows of an entry type).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp() {
    }

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
