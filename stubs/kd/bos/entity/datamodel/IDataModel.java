// Stand-in for the platform (absent here): the data model of a form (field values, entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    int getEntryRowCount(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int rowCount);

    void deleteEntryData(String entryName);

    String getCurrUserSetting(String key);
}
