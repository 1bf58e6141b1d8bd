// Stand-in for the platform (absent here): a named entity type with ordered properties and a primary key.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private final String primaryKeyName = "id";
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** Adds the property, or replaces the one of the same name. */
    public void addProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.set(properties.indexOf(old), property);
        } else {
            properties.add(property);
        }
        if (property instanceof DynamicProperty && ((DynamicProperty) property).getParent() == null) {
            ((DynamicProperty) property).setParent(this);
        }
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty pk = properties.get(primaryKeyName);
        if (pk == null) {
            DynamicProperty p = new DynamicProperty(primaryKeyName, Long.class);
            p.setParent(this);
            pk = p;
        }
        return pk;
    }

    @Override
    public String toString() {
        return name;
    }
}
