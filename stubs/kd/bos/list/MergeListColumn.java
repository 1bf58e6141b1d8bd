// Stand-in for the platform (absent here): a list column showing several field columns side by side.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.form.container.Container;

public class MergeListColumn extends Container implements IListColumn {

    private String listFieldKey;
    private String entityName = "";
    private LocaleString caption;
    private String width;
    private int visible = 15;
    private String userTextAlign = "";

    public MergeListColumn() {
    }

    public MergeListColumn(String listFieldKey, String caption, String width) {
        this.listFieldKey = listFieldKey;
        this.caption = new LocaleString(caption);
        this.width = width;
        setKey(listFieldKey);
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public String getFieldName() {
        return listFieldKey;
    }

    @Override
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public String getWidth() {
        return width;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public String getUserTextAlign() {
        return userTextAlign;
    }

    public void setUserTextAlign(String userTextAlign) {
        this.userTextAlign = userTextAlign == null ? "" : userTextAlign;
    }

    @Override
    public boolean isListColumnHidden(EntityType entityType, boolean isPc, boolean isLookUp) {
        return false;
    }
}
