// Stand-in for the platform (absent here): the entity type of an entry (rows inside a bill).
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
