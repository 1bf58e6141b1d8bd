// Stand-in for the platform (absent here): the data of a view in one row (entries as row lists); a set value tells the plugins.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class FormDataModel implements IDataModel {

    private final FormView view;
    private final MainEntityType dataEntityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(FormView view, MainEntityType dataEntityType) {
        this.view = view;
        this.dataEntityType = dataEntityType;
        this.dataEntity = new DynamicObject(dataEntityType);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The view shows this row (a bill opened in it). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null || rowIndex < 0) {
            return getValue(name);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex < rows.size() ? rows.get(rowIndex).get(name) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        Object old = dataEntity.get(name);
        IDataEntityProperty field = dataEntityType.getAllFields().get(name);
        if (field instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            // a base data field takes the row of the given pk
            value = BusinessDataServiceHelper.loadSingleFromCache(value, ((BasedataProp) field).getBaseEntityId());
        }
        dataEntity.set(name, value);
        changed(name, 0, old, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null || rowIndex < 0) {
            setValue(name, value);
            return;
        }
        DynamicObject row = getEntryEntity(entry).get(rowIndex);
        Object old = row.get(name);
        row.set(name, value);
        changed(name, rowIndex, old, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    /** The focused row: the one the user chose, else the first (-1 without rows). */
    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, getEntryRowCount(entryName) > 0 ? 0 : -1);
    }

    /** The user focuses this row of the entry. */
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] created = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            created[i] = rows.size() - 1;
        }
        return created;
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        currentRows.remove(entryName);
    }

    @Override
    public String getCurrUserSetting(String key) {
        return UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), key);
    }

    /** The entry whose rows hold the field, or null for a head field. */
    private String entryOf(String name) {
        for (EntityType type : dataEntityType.getAllEntities().values()) {
            if (type != dataEntityType && type.getProperty(name) != null) {
                return type.getName();
            }
        }
        return null;
    }

    private void changed(String name, int rowIndex, Object old, Object value) {
        IDataEntityProperty property = dataEntityType.getAllFields().get(name);
        if (property == null) {
            property = new DynamicProperty(name, Object.class);
        }
        view.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(rowIndex, old, value)}));
    }
}
