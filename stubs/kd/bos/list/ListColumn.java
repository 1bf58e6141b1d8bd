// Stand-in for the platform (absent here): a list column showing one field of the listed entity.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {

    private String listFieldKey;
    private String fieldName;
    private String entityName = "";
    private LocaleString caption;
    private String width;
    private int visible = 15;
    private IDataEntityProperty srcFieldProp;
    private String userTextAlign = "";

    public ListColumn() {
    }

    public ListColumn(String listFieldKey, String caption, String width) {
        this.listFieldKey = listFieldKey;
        this.fieldName = listFieldKey;
        this.caption = new LocaleString(caption);
        this.width = width;
        setKey(listFieldKey);
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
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

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public String getUserTextAlign() {
        return userTextAlign;
    }

    public void setUserTextAlign(String userTextAlign) {
        this.userTextAlign = userTextAlign == null ? "" : userTextAlign;
    }

    /** Hidden when its source field is no longer part of the entity. */
    @Override
    public boolean isListColumnHidden(EntityType entityType, boolean isPc, boolean isLookUp) {
        return entityType instanceof MainEntityType && srcFieldProp != null
                && !((MainEntityType) entityType).getAllFields().containsKey(srcFieldProp.getName());
    }
}
