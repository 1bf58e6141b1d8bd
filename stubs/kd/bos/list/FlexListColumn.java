// Stand-in for the platform (absent here): a list column of a flexible field.
package kd.bos.list;

public class FlexListColumn extends ListColumn {

    public FlexListColumn() {
    }

    public FlexListColumn(String listFieldKey, String caption, String width) {
        super(listFieldKey, caption, width);
    }
}
