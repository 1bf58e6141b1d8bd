// Stand-in for the platform (absent here): a property whose value is a collection of rows.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
