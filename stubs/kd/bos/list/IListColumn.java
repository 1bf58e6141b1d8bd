// Stand-in for the platform (absent here): a column of a bill list (field key, caption, "NNpx" width, visibility).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;

public interface IListColumn {

    String getListFieldKey();

    String getFieldName();

    String getEntityName();

    LocaleString getCaption();

    String getWidth();

    int getVisible();

    void setVisible(int visible);

    boolean isListColumnHidden(EntityType entityType, boolean isPc, boolean isLookUp);
}
