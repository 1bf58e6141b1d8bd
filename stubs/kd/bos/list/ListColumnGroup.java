// Stand-in for the platform (absent here): a group of list columns under one caption.
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListColumnGroup extends Container {

    private String listFieldKey;

    public ListColumnGroup() {
    }

    public ListColumnGroup(String listFieldKey) {
        this.listFieldKey = listFieldKey;
        setKey(listFieldKey);
    }

    public String getListFieldKey() {
        return listFieldKey;
    }
}
