// Stand-in for the platform (absent here): the entity type of a sub entry, knowing its parent entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    private EntityType parent;

    public SubEntryType() {
    }

    public SubEntryType(String name, EntityType parent) {
        super(name);
        this.parent = parent;
    }

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }
}
