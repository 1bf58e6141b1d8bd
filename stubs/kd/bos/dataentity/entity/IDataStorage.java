// Stand-in for the platform (absent here): raw value access of an entity by property.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataStorage {

    Object getLocalValue(IDataEntityProperty property);
}
