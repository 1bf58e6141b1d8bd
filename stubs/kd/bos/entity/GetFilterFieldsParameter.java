// Stand-in for the platform (absent here): what fields a filter grid offers for an entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class GetFilterFieldsParameter {

    private final IDataEntityType entityType;
    private boolean onlyMainEntityField;

    public GetFilterFieldsParameter(IDataEntityType entityType) {
        this.entityType = entityType;
    }

    public IDataEntityType getEntityType() {
        return entityType;
    }

    /** Kept for compatibility of callers; the stand-in has no product mode. */
    public void setbCompatibleProductMode(boolean compatibleProductMode) {
    }

    public boolean isOnlyMainEntityField() {
        return onlyMainEntityField;
    }

    public void setOnlyMainEntityField(boolean onlyMainEntityField) {
        this.onlyMainEntityField = onlyMainEntityField;
    }

    /** Kept for compatibility of callers; multi-value basic data fields are always offered here. */
    public void setNeedMulBasedataField(boolean needMulBasedataField) {
    }
}
