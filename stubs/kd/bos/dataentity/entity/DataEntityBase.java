// Stand-in for the platform (absent here): base of data entities, giving the primary key value.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
