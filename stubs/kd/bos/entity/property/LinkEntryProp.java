// Stand-in for the platform (absent here): the entry recording links to source bills.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class LinkEntryProp extends EntryProp {

    public LinkEntryProp() {
    }

    public LinkEntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
