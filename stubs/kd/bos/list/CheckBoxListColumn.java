// Stand-in for the platform (absent here): a list column of a yes/no field.
package kd.bos.list;

public class CheckBoxListColumn extends ListColumn {

    public CheckBoxListColumn() {
    }

    public CheckBoxListColumn(String listFieldKey, String caption, String width) {
        super(listFieldKey, caption, width);
    }
}
