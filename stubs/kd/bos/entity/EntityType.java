// Stand-in for the platform (absent here): an entity (bill head or entry) type with its properties.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.PKFieldProp;

public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The key field, as a PKFieldProp even when the type declares it as a plain property. */
    @Override
    public IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty pk = super.getPrimaryKey();
        if (pk instanceof PKFieldProp) {
            return pk;
        }
        PKFieldProp key = new PKFieldProp(pk.getName());
        key.setParent(this);
        return key;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}
