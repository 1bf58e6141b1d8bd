// Stand-in for the platform (absent here): a named property that reads and writes its value on an entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
