// Stand-in for the platform (absent here): the model of a list, bound to the listed entity.
package kd.bos.mvc.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ListModel {

    private final String entityTypeId;

    public ListModel(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityTypeId);
    }
}
