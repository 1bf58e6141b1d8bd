// Stand-in for the platform (absent here): a list column of a drop-down field (shows the item name).
package kd.bos.list;

public class ComboListColumn extends ListColumn {

    public ComboListColumn() {
    }

    public ComboListColumn(String listFieldKey, String caption, String width) {
        super(listFieldKey, caption, width);
    }
}
